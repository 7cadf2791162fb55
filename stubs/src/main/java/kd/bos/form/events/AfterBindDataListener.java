// Stand-in for the host platform (kd.bos): hears a form's end of binding.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent evt);
}
