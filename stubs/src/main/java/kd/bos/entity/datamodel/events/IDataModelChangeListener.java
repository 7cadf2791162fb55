// Stand-in for the host platform (kd.bos): hears the data model's value changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    /** Before propertyChanged, with the same change. */
    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }
}
