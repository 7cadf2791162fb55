// Stand-in for the host platform (kd.bos): hears a filter container's set-up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent evt);
}
