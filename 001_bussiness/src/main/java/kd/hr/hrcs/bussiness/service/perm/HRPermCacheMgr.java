package kd.hr.hrcs.bussiness.service.perm;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The HR permission caches: values kept by cache type and key. Every change of roles, members or
 * permission files clears them all; the "notify" variants also say whose permissions changed.
 */
public class HRPermCacheMgr {

    private static final Log LOGGER = LogFactory.getLog(HRPermCacheMgr.class);

    private static final String TYPE_NO_CTRL_PERM_ENTITYS = "hrcs_perm_noctrlpermentitys";

    /**
     * Two levels: cache type, then key, then value. Both maps are concurrent, so threads need no
     * locking. The map is static, so clearing it affects only this process.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>(16);

    private HRPermCacheMgr() {
    }

    /** the cache type of the entities that are not under permission control */
    public static String getType4NoCtrlPermEntitys() {
        return TYPE_NO_CTRL_PERM_ENTITYS;
    }

    public static String getCache(String type, String key) {
        Map<String, String> typeCache = CACHE.get(type);
        // Null values are never stored, so null always means a miss, either of the type or of the
        // key.
        return typeCache == null ? null : typeCache.get(key);
    }

    public static void putCache(String type, String key, String value) {
        // A null value is not stored, and any older value for the key stays in place.
        if (value == null) {
            return;
        }
        // computeIfAbsent creates the inner map atomically, so two first puts of one type share
        // one map.
        CACHE.computeIfAbsent(type, t -> new ConcurrentHashMap<>(16)).put(key, value);
    }

    public static void clearAllCache() {
        // Drops every type, not only the ones related to the change.
        CACHE.clear();
    }

    /** after a change of the given permission files */
    public static void clearAllCacheAndNotifyAsync(Collection<Long> permFileIds) {
        // The ids only go to the log; the whole cache is cleared whatever they are.
        LOGGER.info("HRPermCacheMgr clear all cache, permFileIds:{}", permFileIds);
        clearAllCache();
    }

    /** after a change of one permission file */
    public static void clearAllCacheAndNotifyAsync(Long permFileId) {
        LOGGER.info("HRPermCacheMgr clear all cache, permFileId:{}", permFileId);
        clearAllCache();
    }

    /** after a change of a role */
    public static void clearAllCacheAndNotifyAsync(String roleId) {
        LOGGER.info("HRPermCacheMgr clear all cache, roleId:{}", roleId);
        clearAllCache();
    }
}
