package kd.hr.hrcs.bussiness.service.esign.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * Reads e-sign application settings (hrcs_esignapp): the provider (esignsp), the main corporate
 * (corporate), the provider's server URL, app id and secret, the corporate's id at the provider
 * (thirdcorpid) and its business id there (businessid). An enabled application ("1") is the
 * online one of its corporate.
 */
public class ESignAppCfgUtil {

    /**
     * toAppInfo reads every one of these fields, so any query whose row goes to toAppInfo must
     * select this list.
     */
    private static final String SELECT = "id,number,esignsp.id,esignsp.number,corporate.id,corporate.number,"
        + "serverurl,appid,appsecret,thirdcorpid,businessid,enable";

    private ESignAppCfgUtil() {
    }

    /**
     * The application of the given id, or null.
     */
    public static ESignAppInfo getESignAppInfo(Long appId) {
        // There is no enabled filter here, so a disabled application is still found by its id.
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne(SELECT,
            new QFilter[] {new QFilter("id", "=", appId)});
        return toAppInfo(app);
    }

    /**
     * The online application of the provider for the main corporate, or null.
     */
    public static ESignAppInfo getESignAppInfo(Long spId, Long corporateId) {
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne(SELECT, new QFilter[] {
            new QFilter("esignsp", "=", spId), new QFilter("corporate", "=", corporateId),
            new QFilter("enable", "=", "1")});
        return toAppInfo(app);
    }

    /**
     * The online application of a corporate: its own, or the one it authorised to act for it.
     */
    public static ESignAppInfo getOnlineAppInfoByCorpId(Long corporateId) {
        // The corporate's own enabled application wins over any authorisation.
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne(SELECT,
            new QFilter[] {new QFilter("corporate", "=", corporateId), new QFilter("enable", "=", "1")});
        if (app == null) {
            // Only an authorisation with authstatus "1" counts, and the application it names must
            // itself be enabled.
            DynamicObject auth = ESignDBServiceUtil.eSignCOAuthService.queryOne("esignapp.id",
                new QFilter[] {new QFilter("lawentity", "=", corporateId), new QFilter("authstatus", "=", "1")});
            if (auth != null) {
                app = ESignDBServiceUtil.eSignAppService.queryOne(SELECT, new QFilter[] {
                    new QFilter("id", "=", auth.getLong("esignapp.id")), new QFilter("enable", "=", "1")});
            }
        }
        // Unlike the two-argument getESignAppInfo, this throws rather than returning null.
        if (app == null) {
            throw new KDBizException("no online e-sign application for corporate " + corporateId);
        }
        return toAppInfo(app);
    }

    /**
     * The id of the application of the given number, or 0.
     */
    public static Long getESignAppId(String appNumber) {
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne("id",
            new QFilter[] {new QFilter("number", "=", appNumber)});
        // 0 means no application has that number.
        return app == null ? 0L : app.getLong("id");
    }

    /**
     * The number of the main corporate of the application, or null.
     */
    public static String getCorporateNumber(String appNumber) {
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne("corporate.number",
            new QFilter[] {new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getString("corporate.number");
    }

    /**
     * The id at the provider of the corporate: from its authorisation when it authorised an
     * application, else from its own application.
     */
    public static String getOwnerOpenCorpId(Long spId, Long corporateId) {
        // This authorisation lookup also filters by provider, unlike the one in
        // getOnlineAppInfoByCorpId.
        DynamicObject auth = ESignDBServiceUtil.eSignCOAuthService.queryOne("thirdcompanyid", new QFilter[] {
            new QFilter("esignsp", "=", spId), new QFilter("lawentity", "=", corporateId),
            new QFilter("authstatus", "=", "1")});
        // An authorisation with a null or empty thirdcompanyid falls through to the application.
        if (auth != null && auth.getString("thirdcompanyid") != null && !auth.getString("thirdcompanyid").isEmpty()) {
            return auth.getString("thirdcompanyid");
        }
        // This lookup has no enabled filter, so a disabled application still supplies the id.
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne("thirdcorpid",
            new QFilter[] {new QFilter("esignsp", "=", spId), new QFilter("corporate", "=", corporateId)});
        if (app == null) {
            throw new KDBizException("corporate " + corporateId + " has no id at e-sign provider " + spId);
        }
        // May return null when the application has no thirdcorpid.
        return app.getString("thirdcorpid");
    }

    private static ESignAppInfo toAppInfo(DynamicObject app) {
        if (app == null) {
            return null;
        }
        ESignAppInfo info = new ESignAppInfo();
        info.setId(app.getLong("id"));
        info.setNumber(app.getString("number"));
        // The provider id is kept as text in ESignAppInfo.
        info.setSpId(String.valueOf(app.getLong("esignsp.id")));
        info.setSpNumber(app.getString("esignsp.number"));
        info.setCorporateId(app.getLong("corporate.id"));
        info.setServerUrl(app.getString("serverurl"));
        info.setAppId(app.getString("appid"));
        info.setAppSecret(app.getString("appsecret"));
        info.setThirdCorpId(app.getString("thirdcorpid"));
        Map<String, String> ext = new HashMap<>(4);
        // The businessid column becomes the extParam key businessId, which FddConfig.of reads. A
        // null column leaves the value null.
        ext.put("businessId", app.getString("businessid"));
        info.setExtParam(ext);
        return info;
    }
}
