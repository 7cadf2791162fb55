// Stand-in for the host platform (kd.bos): entity metadata by entity number.
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.entityType(entityNumber);
    }
}
