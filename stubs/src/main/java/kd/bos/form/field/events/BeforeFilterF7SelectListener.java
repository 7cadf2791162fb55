// Stand-in for the host platform (kd.bos): hears a filter field's lookup before it opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
