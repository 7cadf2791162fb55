/*
 * Lookups and helpers for company seal management. They find seal and seal-authorisation records
 * by signing subject, company and seal type, and they work out which company numbers an e-sign app
 * covers. Other helpers copy a remote seal image into the platform's image file service and build
 * the text keys that identify a free-sign seal authorisation. The authorisation reads all go
 * through queryAuthAllSeals, and getAuthAllSeals and getAuthSeals group its rows by
 * buildFreeSignInfoKey. CallBackUtil hashes that same string for callback keys, so the format must
 * stay the same in both places. Database access goes through the shared services in
 * ESignDBServiceUtil.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.web.actions.utils.FileTypeUtil;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 印章管理工具类
 */
public class ESignCOSealMgrUtil implements ESignCOSealEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignCOSealMgrUtil.class);

    /**
     * 判断当前公司下是否已经有对应签署主体下的印章信息
     *
     * @param spId        签署主体id
     * @param corporateId 公司id
     * @return 是否已经维护过印章信息
     */
    public static boolean isExistsSeal(Object spId, Object corporateId) {

        // Returns true when at least one seal row exists for this subject and company, whatever
        // its seal type or enable value.
        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter corpQFilter = new QFilter("corporate", "=", corporateId);
        return ESignDBServiceUtil.eSignCOSealService.isExists(new QFilter[]{spQFilter, corpQFilter});
    }

    public static Long getCorporateId(String corporateNumber) {

        // Reads only the id column of the legal entity whose number matches.
        final DynamicObject dynamicObject = ESignDBServiceUtil.hbssLawentityService.queryOriginalOne("id",
                new QFilter("number", "=", corporateNumber));
        return dynamicObject.getLong("id");
    }


    public static DynamicObject[] queryAllSeal(Object spId, Object corporateId) {

        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter corpQFilter = new QFilter("corporate_id", "=", corporateId);
        // Only rows whose enable value is "1" or "0" are returned; rows with any other value are
        // left out.
        QFilter enableQFilter = new QFilter("enable", "in", new String[]{"1", "0"});
        return ESignDBServiceUtil.eSignCOSealService.loadDynamicObjectArray(new QFilter[]{spQFilter, corpQFilter,
                enableQFilter});
    }


    /**
     * Matches the seal type by its number and applies no enable filter. Throws KDBizException when
     * no seal of that type is configured.
     */
    public static DynamicObject querySealBySealType(Object spId, Object corporateId, String sealType) {
        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter corpQFilter = new QFilter("corporate", "=", corporateId);
        QFilter sealTypeQFilter = new QFilter("sealtype.number", "=", sealType);
        DynamicObject dynamicObject = ESignDBServiceUtil.eSignCOSealService.queryOriginalOne(new QFilter[]{spQFilter,
                corpQFilter, sealTypeQFilter});
        if (dynamicObject == null) {
            throw new KDBizException("please cofig seal");
        }
        return dynamicObject;
    }

    /**
     * Matches the seal type by id and adds the HRQFilterHelper.buildEnable filter, so it can throw
     * even when a row that fails that filter exists.
     */
    public static DynamicObject querySealBySealType(Object spId, Object corporateId, Long sealTypeId) {
        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter corpQFilter = new QFilter("corporate", "=", corporateId);
        QFilter sealTypeQFilter = new QFilter("sealtype.id", "=", sealTypeId);
        QFilter enableQFilter = HRQFilterHelper.buildEnable();
        DynamicObject dynamicObject = ESignDBServiceUtil.eSignCOSealService.queryOriginalOne(new QFilter[]{spQFilter,
                corpQFilter, sealTypeQFilter, enableQFilter});
        if (dynamicObject == null) {
            throw new KDBizException("please cofig seal");
        }
        return dynamicObject;
    }

    /**
     * 获取签署应用需要的企业编号
     *
     * @param spId      签署主体id
     * @param appNumber 签署应用编码
     * @return 返回签署应用关联的企业编号
     */
    public static Pair<String, Set<String>> getCorporateNumbers(Long spId, String appNumber) {

        // The left side is the app's main company number. The right side holds that number plus
        // the lawentity number of every co-auth record for the subject and app, with duplicates
        // collapsed by the set.
        String mainCorporateNumber = ESignAppCfgUtil.getCorporateNumber(appNumber);
        if (StringUtils.isNotBlank(mainCorporateNumber)) {
            Set<String> corporateNumbers = new HashSet<>(8);
            corporateNumbers.add(mainCorporateNumber);
            DynamicObjectCollection eSignCOAuthDyns = ESignCOAuthUtil.getCOAuthDyns(spId, appNumber);
            if (ObjectUtils.isNotEmpty(eSignCOAuthDyns)) {
                eSignCOAuthDyns.forEach(item -> corporateNumbers.add(item.getString("lawentity.number")));
            }
            return Pair.of(mainCorporateNumber, corporateNumbers);
        }
        // When the app has no main company number, a blank left side and an empty set are
        // returned, and co-auth records are never read.
        return Pair.of("", new HashSet<>(0));
    }

    /**
     * Downloads the image at picFileUrl, detects a file name from its bytes with "sealpic.png" as
     * the fallback, and uploads it under a path made unique by a dash-free UUID. Returns the URL
     * given by the image service. Read failures become KDBizException, as do failures inside
     * getInputStream.
     */
    public static String uploadUrl(String picFileUrl) {
        LOGGER.info("picFileUrl:{}", picFileUrl);
        final FileService imageService = FileServiceFactory.getImageFileService();
        try (final InputStream fis = getInputStream(picFileUrl)) {
            // The decoded URL is only logged; the download uses the URL as given.
            String urlDecodeUrl = URLDecoder.decode(picFileUrl, "UTF-8");
            LOGGER.info("urlDecodeUrl:{}", urlDecodeUrl);
            // The whole image is held in memory so that it can be read twice: once to detect the
            // name and once to upload.
            final byte[] imageByteArray = IOUtils.toByteArray(fis);
            LOGGER.warn("fddgetData.length={}", imageByteArray.length);
            String fileName;
            // Name detection consumes this stream, so the upload below opens a fresh stream over
            // the same bytes.
            try (InputStream readFileNameInputStream = new ByteArrayInputStream(imageByteArray)) {
                fileName = FileTypeUtil.getFileRealName("sealpic.png", new BufferedInputStream(readFileNameInputStream));
                LOGGER.info("fileName:{}", fileName);
            }

            try (InputStream curInputStream = new ByteArrayInputStream(imageByteArray)) {
                RequestContext rc = RequestContext.getOrCreate();
                String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(),
                        "hrcs", "sealpic" + UUID.randomUUID().toString().replace("-", ""),
                        fileName);
                String uploadUrl = imageService.upload(new FileItem(fileName, path, curInputStream));
                LOGGER.info("uploadUrl:{}", uploadUrl);
                return uploadUrl;
            }
        } catch (IOException e) {
            LOGGER.warn("将第三方图片文件上传到苍穹文件系统失败 uploadUrl={}", e.getMessage(), e);
            throw new KDBizException("uploadUrl fail");

        }
    }

    /**
     * Opens an HTTP connection with a 3-second connect timeout and returns its body stream, which
     * the caller must close. Any failure, including a malformed URL, is wrapped in a
     * KDBizException whose message contains the URL.
     */
    public static InputStream getInputStream(String netUrl) {
        try {
            URL url = new URL(netUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            return conn.getInputStream();
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("get InputStream fail", "get InputStream fail, " +
                    "netUrl=" + netUrl));
        }
    }


    /**
     * 获取当前签署主体下授权的印章信息
     *
     * @param spId           签署主体id
     * @param corporateId    所选公司id
     * @param mainCorporateId 授权主体公司id
     * @return 返回印章授权信息
     */
    public static DynamicObject[] queryAuthAllSeals(Long spId, Long corporateId, Long mainCorporateId) {
        // Matches authorisation rows on subject, authorising company (authcompany) and the company
        // that owns the seal.
        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter authCorpQFilter = new QFilter("authcompany", "=", mainCorporateId);
        QFilter corpQFilter = new QFilter("seal.corporate.id", "=", corporateId);
        return ESignDBServiceUtil.eSignSealAuthService.loadDynamicObjectArray(new QFilter[]{spQFilter, authCorpQFilter,
                corpQFilter});
    }

    /**
     * 获取该公司下的授权的印章授权信息
     *
     * @param spId           签署主体id
     * @param corporateId    所选公司id
     * @param mainCorpId 授权主体公司id
     * @param openCorpId     授权主体开放平台企业id
     * @param businessId     授权主体业务标识
     * @return 返回印章授权信息, 无授权时返回空Map
     */
    public static Map<String, DynamicObject> getAuthAllSeals(Long spId, Long corporateId, Long mainCorpId,
                                                             String openCorpId, String businessId) {

        // Returns one authorisation per key. Because openCorpId and businessId are the same for
        // every row, the key differs only by seal id. When rows share a key, a row without an end
        // time beats a dated one, a strictly later end time beats an earlier one, and ties keep
        // the first row. For example, ends of 1 March and then 1 January keep 1 March. A dated row
        // followed by an undated one keeps the undated row.
        DynamicObject[] authedSeals = queryAuthAllSeals(spId, corporateId, mainCorpId);
        Map<String, DynamicObject> dbFreeSignInfos = new HashMap<>(0);
        if (ArrayUtils.isNotEmpty(authedSeals)) {
            for (DynamicObject authedSeal : authedSeals) {
                String key = buildFreeSignInfoKey(openCorpId, authedSeal.getString("seal.sealid"), businessId);
                DynamicObject preDyn = dbFreeSignInfos.get(key);
                if (ObjectUtils.isNotEmpty(preDyn)) {
                    Date endDate = authedSeal.getDate("endtime");
                    Date preEndDate = preDyn.getDate("endtime");
                    if (ObjectUtils.isEmpty(preEndDate) || ObjectUtils.isEmpty(endDate)) {
                        if (!ObjectUtils.isEmpty(preEndDate)) {
                            dbFreeSignInfos.put(key, authedSeal);
                        }
                    } else {
                        if (endDate.getTime() - preEndDate.getTime() > 0) {
                            dbFreeSignInfos.put(key, authedSeal);
                        }
                    }
                } else {
                    dbFreeSignInfos.put(key, authedSeal);
                }

            }
        }
        return dbFreeSignInfos;
    }

    /**
     * 获取企业已授权印章映射信息, Map的key对印章授权标识(相关信息决定)
     *
     * @param spId           签署主体id
     * @param corporateId    所选公司id
     * @param mainCorpId 授权主体公司id
     * @param openCorpId     授权主体开放平台企业id
     * @param businessId     授权主体业务标识
     * @param targetSealIds  需要过滤的目标印章id
     * @return Map<String, DynamicObject>, 返回以间接映射关系
     */
    public static Map<String, DynamicObject> getAuthSeals(Long spId, Long corporateId, Long mainCorpId,
                                                          String openCorpId, String businessId,
                                                          Set<String> targetSealIds) {
        // An empty or null target set returns an empty map without querying. Otherwise the
        // selection rule matches getAuthAllSeals, applied only to rows whose seal id is in the
        // target set.
        if (CollectionUtils.isEmpty(targetSealIds)) {
            return new HashMap<>(0);
        }
        DynamicObject[] authedSeals = queryAuthAllSeals(spId, corporateId, mainCorpId);
        Map<String, DynamicObject> dbFreeSignInfos = new HashMap<>(0);
        if (ArrayUtils.isNotEmpty(authedSeals)) {
            for (DynamicObject authedSeal : authedSeals) {
                if (targetSealIds.contains(authedSeal.getString("seal.sealid"))) {
                    String key = buildFreeSignInfoKey(openCorpId, authedSeal.getString("seal.sealid"), businessId);
                    DynamicObject preDyn = dbFreeSignInfos.get(key);
                    if (ObjectUtils.isNotEmpty(preDyn)) {
                        Date endDate = authedSeal.getDate("endtime");
                        Date preEndDate = preDyn.getDate("endtime");
                        if (ObjectUtils.isEmpty(preEndDate) || ObjectUtils.isEmpty(endDate)) {
                            if (!ObjectUtils.isEmpty(preEndDate)) {
                                dbFreeSignInfos.put(key, authedSeal);
                            }
                        } else {
                            if (endDate.getTime() - preEndDate.getTime() > 0) {
                                dbFreeSignInfos.put(key, authedSeal);
                            }
                        }
                    } else {
                        dbFreeSignInfos.put(key, authedSeal);
                    }
                }
            }
        }
        return dbFreeSignInfos;
    }

    /**
     * 获取当前签署主体下授权的印章的id
     *
     * @param spId           签署主体id
     * @param corporateId    所选公司id
     * @param mainCorporateId 授权主体公司id
     * @return 返回已授权印章id集合, 无授权时返回空集合
     */
    public static Set<String> queryAuthAllSealIds(Long spId, Long corporateId, Long mainCorporateId) {

        DynamicObject[] authedSeals = queryAuthAllSeals(spId, corporateId, mainCorporateId);
        Set<String> authedSealIds = new HashSet<>(0);
        if (ArrayUtils.isNotEmpty(authedSeals)) {
            // Distinct seal ids of the authorised rows. Several authorisations of one seal yield
            // one id.
            authedSealIds = Arrays.stream(authedSeals).map(item -> item.getString("seal.sealid"))
                    .collect(Collectors.toSet());
        }
        return authedSealIds;
    }



    /**
     * 查询印章已授权的记录数
     *
     * @param sealId 印章id
     * @return 返回授权企业或组织数量
     */
    public static int countAuthSeal(String sealId) {
        // Counts authorisation rows for this seal with authstatus "1" across all subjects and
        // companies.
        QFilter sealIdQFilter = HRQFilterHelper.buildEql("seal.sealid", sealId);
        QFilter authedQFilter = new QFilter("authstatus", "=", "1");
        return ESignDBServiceUtil.eSignSealAuthService.count("hrcs_esignsealauth",
                new QFilter[]{sealIdQFilter, authedQFilter});
    }

    /**
     * 构建印章授权标识key
     *
     * @param openCorpId 开放平台企业id
     * @param sealId     印章sealId
     * @param businessId 企业业务主体标识
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return 关键字key的拼接集合
     */
    @Deprecated
    public static String buildFreeSignInfoKey(String openCorpId, String sealId, String businessId, Date startTime,
                                              Date endTime) {
        // Joins five parts with "&", with both dates formatted using the YYYY_MM_DD_PURE pattern.
        // String.concat throws NullPointerException on a null argument, so the three strings must
        // not be null.
        return openCorpId.concat("&")
                .concat(sealId).concat("&")
                .concat(businessId).concat("&")
                .concat(HRDateTimeUtils.format(startTime, DatePattern.YYYY_MM_DD_PURE.getValue())).concat("&")
                .concat(HRDateTimeUtils.format(endTime, DatePattern.YYYY_MM_DD_PURE.getValue()));
    }

    public static String buildFreeSignInfoKey(String openCorpId, String sealId, String businessId) {
        // For example, "c1", "100" and "b1" give "c1&100&b1". A null argument throws
        // NullPointerException, as in the dated overload.
        return openCorpId.concat("&")
                .concat(sealId).concat("&")
                .concat(businessId);
    }
}
