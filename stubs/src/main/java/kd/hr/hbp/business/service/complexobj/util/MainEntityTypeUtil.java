// Stand-in for the HR base platform (kd.hr.hbp): entity types looked up once per instance.
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MainEntityTypeUtil {

    private final Map<String, MainEntityType> types = new HashMap<>();

    public MainEntityType getMainEntityType(String entityNumber) {
        return types.computeIfAbsent(entityNumber, EntityMetadataCache::getDataEntityType);
    }
}
