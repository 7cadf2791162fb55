// Stand-in for the host platform (kd.bos): hears a base-data field's quick add-new.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}
