package kd.hr.hrcs.bussiness.service.econtract;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.HttpClientUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * The e-contract licence group (signing sites) as the billing service keeps it: totalSite,
 * usedSite, remainSite and siteSubTotalInfos (each {"reduceDate": "yyyy-MM-dd", "reduceCount": n}).
 */
public class ChargeLicGrpServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ChargeLicGrpServiceHelper.class);

    /**
     * App cache key of the last licence group detail fetched.
     */
    static final String SITE_DETAIL_CACHE = "hrcs_sitedetail";

    private static final String SITE_DETAIL_PATH = "/tenant/lic_grp/get_site_detail.do";

    private static final int CONNECTION_TIMEOUT = 3000;

    private static final int READ_TIMEOUT = 10000;

    private ChargeLicGrpServiceHelper() {
    }

    /**
     * Asks the billing service for the licence group detail of the registered (enabled) service and
     * keeps it in the app cache. When there is no registered service, or the service refuses
     * (unpaid, wrong key) or cannot be reached, the detail is empty.
     */
    public static Map<String, Object> refreshLicGrpDetail() {
        Map<String, Object> detail = new HashMap<>(8);
        DynamicObject register = new HRBaseServiceHelper("hrcs_chargeregister")
                .queryOriginalOne("serviceid,servicekey", new QFilter[]{new QFilter("userstatus", "=", "1")});
        if (register == null) {
            LOGGER.warn("ChargeLicGrpServiceHelper: no registered billing service");
            return detail;
        }
        try {
            // Both credentials are URL-encoded so characters such as & or = cannot split the query
            // string. getChargeDoman throws when no base URL is set, and the catch below turns
            // that into an empty detail.
            String url = EcontractChargeServiceHelper.getChargeDoman() + SITE_DETAIL_PATH
                    + "?service_id=" + URLEncoder.encode(register.getString("serviceid"), StandardCharsets.UTF_8.name())
                    + "&service_key=" + URLEncoder.encode(register.getString("servicekey"), StandardCharsets.UTF_8.name());
            JSONObject answer = JSON.parseObject(HttpClientUtils.get(url, CONNECTION_TIMEOUT, READ_TIMEOUT));
            // Code 0 means success. Any other code, or a null answer, ends with an empty detail.
            if (answer == null || answer.getIntValue("code") != 0) {
                LOGGER.warn("ChargeLicGrpServiceHelper: the billing service refused: "
                        + (answer == null ? "no answer" : answer.getString("msg")));
                return detail;
            }
            JSONObject data = answer.getJSONObject("data");
            if (data != null) {
                detail.putAll(data);
            }
        } catch (Exception e) {
            LOGGER.warn("ChargeLicGrpServiceHelper: the billing service cannot be reached: " + e.getMessage());
            // Every failure returns before the cache write, so the cache keeps the last good
            // detail.
            return detail;
        }
        // A successful answer without data caches an empty detail. ChargeSiteService then returns
        // that empty detail without asking the service again.
        HRAppCache.get("hrcs").put(SITE_DETAIL_CACHE, JSON.toJSONString(detail));
        return detail;
    }
}
