// Stand-in for the host platform (kd.bos): a property holding one referenced row.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
