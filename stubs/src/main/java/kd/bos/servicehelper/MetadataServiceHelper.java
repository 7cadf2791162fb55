// Stand-in for the host platform (kd.bos): entity metadata by entity number.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.entityType(entityNumber);
    }
}
