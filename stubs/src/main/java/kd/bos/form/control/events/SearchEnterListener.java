// Stand-in for the host platform (kd.bos): hears a search box's enter.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
