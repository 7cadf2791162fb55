// Stand-in for the host platform (kd.bos): hears a filter container's search click.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
