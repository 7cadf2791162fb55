// Stand-in for the host platform (kd.bos): a property holding rows (entry, multi-select reference).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
