// Stand-in for the host platform (kd.bos): a field that refers to base data.
package kd.bos.entity.property;

public interface IBasedataField {
    String getBaseEntityId();
}
