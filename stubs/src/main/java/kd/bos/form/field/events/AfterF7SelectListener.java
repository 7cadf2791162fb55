// Stand-in for the host platform (kd.bos): hears a base-data field's lookup after rows were picked.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
