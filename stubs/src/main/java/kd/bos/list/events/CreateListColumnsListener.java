// Stand-in for the host platform (kd.bos): hears a list's column building.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}
