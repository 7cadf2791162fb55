// Stand-in for the HR base platform (kd.hr.hbp): the search-index storage (an in-memory index here).
package kd.hr.hbp.business.service.query.es.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EsStorageFactory {

    private static final Map<String, EsStorage> STORAGES = new ConcurrentHashMap<>();

    /**
     * The storage of a region; one per region for the life of the JVM.
     */
    public static EsStorage getStorage(String region) {
        return STORAGES.computeIfAbsent(region, EsStorage::new);
    }
}
