// Stand-in for the host platform (kd.bos): anything with a name in the metadata.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();

    default String getAlias() { return null; }
}
