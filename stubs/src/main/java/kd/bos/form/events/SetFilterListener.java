// Stand-in for the host platform (kd.bos): hears a list's filter building.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent evt);
}
