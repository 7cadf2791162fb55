package kd.hr.hrcs.bussiness.service.econtract;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.hr.hbp.common.cache.HRAppCache;

/**
 * The e-contract signing sites (licence group detail).
 */
public class ChargeSiteService {

    private ChargeSiteService() {
    }

    /**
     * The licence group detail last fetched from the billing service, else a fresh one.
     */
    public static Map<String, Object> getSiteDetail() {
        String cached = HRAppCache.get("hrcs").get(ChargeLicGrpServiceHelper.SITE_DETAIL_CACHE, String.class);
        // Only a missing cache entry triggers a fetch. A cached empty detail is returned as it is.
        if (cached == null) {
            return ChargeLicGrpServiceHelper.refreshLicGrpDetail();
        }
        // Parsed into a new map on every call, so callers can change it without touching the
        // cached text.
        return new HashMap<>(JSON.parseObject(cached));
    }
}
