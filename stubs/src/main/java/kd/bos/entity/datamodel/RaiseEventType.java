// Stand-in for the host platform (kd.bos): when form rules are raised.
package kd.bos.entity.datamodel;

public enum RaiseEventType {
    Initialized, ValueChanged, DataLoaded;
}
