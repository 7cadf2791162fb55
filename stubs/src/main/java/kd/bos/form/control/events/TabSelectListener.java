// Stand-in for the host platform (kd.bos): hears a tab page's selection.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
