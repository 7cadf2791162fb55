/*
 * Builds the data behind a lazily loaded organization tree used when choosing data-permission
 * scopes. Previously chosen organizations come from the form's custom parameters as a JSON
 * permission model. getSelectedAdminOrgValueMap narrows that model to one dimension group, one
 * dimension and one structure, and the id helpers strip the "#" suffix from keys before querying.
 * The root node is derived from the structure rows the user may see, and organization details and
 * descendants are fetched for a struct project plus any project it relies on. Every query starts
 * from getBaseQFilterList, picks the standard or custom structure helper by a flag, and finds
 * descendants by long-number prefix with "!" between segments.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.hr.hrcs.common.model.PermTreeNode;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public class PermOTLazyTreeCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(PermOTLazyTreeCommonHelper.class);

    /**
     * HRBaseServiceHelper
     */
    public static HRBaseServiceHelper HR_OT_HELPER = new HRBaseServiceHelper("haos_adminorghr");
    /**
     * Each query method below chooses between OT_STRUCT_HELPER and CUSTOM_OT_STRUCT_HELPER through
     * its isCustomProjectStruct flag; HR_OT_HELPER is used only to look up company names.
     */
    public static HRBaseServiceHelper OT_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstructure");
    public static HRBaseServiceHelper OT_HELPER = new HRBaseServiceHelper("haos_adminorgteam");
    public static HRBaseServiceHelper CUSTOM_OT_STRUCT_HELPER = new HRBaseServiceHelper("haos_customotstruct");

    /**
     * Icon class strings for the root node: buildRootNode uses MAIN_STRUCT_PROJECT when showTips
     * is true and RELY_ON_STRUCT_PROJECT otherwise.
     */
    public static final String MAIN_STRUCT_PROJECT = "kdfont kdfont-shitizuzhi";
    public static final String RELY_ON_STRUCT_PROJECT = "kdfont kdfont-xiangmuxingtuandui";
    /**
     * Each call builds a new mutable list, so callers can append their own filters without
     * affecting each other. The four conditions restrict rows to the given status, data-status,
     * init-status and current-version values.
     */
    public static List<QFilter> getBaseQFilterList() {
        return Lists.newArrayList(
                new QFilter("status", "=", "C"),
                new QFilter("datastatus", "=", "1"),
                new QFilter("initstatus", "=", "2"),
                new QFilter("iscurrentversion", "=", "1")
        );
    }

    /**
     * 根据组织范围控件获取如下数据：<br/>
     * {
     *    "组织id": {
     *      "name": "组织名称",
     *      "diplayName": "上级组织 > 组织名称",
     *      "includeSub": false,//false-仅此组织,true-含下级组织
     *      "includeSubAdminOrg": false,//false-仅此组织,true-含下级管理组织
     *      "valueType": "1", //1--组织，2--职位
     *    },
     *    ...
     * }
     *
     * @param formView {@link IFormView}
     * @return 已选择的组织Map结构
     */
    public static Map<String, Map<String, Object>> getSelectedAdminOrgValueMap(IFormView formView) {
        // Reads the JSON stored under "checkValue" in the form's custom parameters; the cast
        // requires that value to be a JSONObject.
        JSONObject jsonValue = (JSONObject) formView.getFormShowParameter().getCustomParam("checkValue");
        return getSelectedAdminOrgValueMap(formView, jsonValue);
    }

    /**
     * Narrows the permission model to the values edited by the current control. controlId is split
     * on "#": segment index 2 names the dimension group and the text after the last "#" names the
     * structure. For example, "a#b#g1#100" gives group "g1" and structure "100". A missing model,
     * group or dimension returns an empty map instead of null.
     */
    public static Map<String, Map<String, Object>> getSelectedAdminOrgValueMap(IFormView formView, JSONObject jsonValue) {
        Map<String, Map<String, Object>> nullValueMap = Maps.newHashMapWithExpectedSize(16);
        RoleDataPermModel permModel = JSONObject.toJavaObject(jsonValue, RoleDataPermModel.class);
        if (Objects.isNull(permModel)) {
            return nullValueMap;
        }
        // 获取"组织范围"维度组
        Map<String, DimGrpModel> dimGroupMap = permModel.getDimGroupMap();

        String controlId = (String) formView.getFormShowParameter().getCustomParam("controlId");
        // split[2] requires controlId to contain at least three "#"-separated segments.
        String[] split = controlId.split("#");
        // 获取当前点击的“组织范围”（分组id）
        DimGrpModel dimGrpModel = dimGroupMap.get(split[2]);
        if (Objects.isNull(dimGrpModel)) {
            return nullValueMap;
        }
        //获取当前打开的“含下级管理组织”维度
        String dimNumber = (String) formView.getFormShowParameter().getCustomParam("dimensionNumber");
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        // The dimension is chosen by the "dimensionNumber" custom parameter, so the same JSON
        // yields different values for different dimensions.
        DimModel dimModel = dimMap.get(dimNumber);
        if (Objects.isNull(dimModel)) {
            return nullValueMap;
        }
        // 只保留当前架构下、类型不是职位的值
        String struct = controlId.substring(controlId.lastIndexOf("#") + 1);
        Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
        // The map from the dimension model is filtered in place and returned. With struct "100",
        // key "55#100" is kept and "55#200" is removed, and any entry whose valueType is "2" is
        // removed as well.
        dimValues.entrySet().removeIf(dimValue -> !dimValue.getKey().endsWith(struct) || HRStringUtils.equals("2", (String) dimValue.getValue().get("valueType")));
        return dimValues;
    }

    /**
     * Returns an empty list for an empty selection; otherwise the keys are parsed into ids by the
     * map-based overload.
     */
    public static List<Long> getSelectedOrgIds(IFormView formView, JSONObject jsonValue) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView, jsonValue);
        if (CollectionUtils.isEmpty(selectedValueMap)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        return getSelectedOrgIds(selectedValueMap);
    }

    public static List<Long> getSelectedOrgIds(IFormView formView) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView);
        if (CollectionUtils.isEmpty(selectedValueMap)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        return getSelectedOrgIds(selectedValueMap);
    }

    /**
     * Each key is parsed as a long: the text before the first "#" when a "#" is present, otherwise
     * the whole key. An empty id part maps to 0 and is then filtered out. For example, "55#100"
     * gives 55, while "#100" gives 0 and is dropped. A non-numeric id makes Long.parseLong throw
     * NumberFormatException.
     */
    public static List<Long> getSelectedOrgIds(Map<String, Map<String, Object>> selectedValueMap) {
        return selectedValueMap.keySet().stream().filter(HRStringUtils::isNotEmpty)
                .map(it -> {
                    int index = it.indexOf("#");
                    if (index != -1) {
                        String tempId = it.substring(0, it.indexOf("#"));
                        if (HRStringUtils.isEmpty(tempId)) {
                            return 0L;
                        }
                        return Long.parseLong(tempId);
                    } else {
                        if (HRStringUtils.isEmpty(it)) {
                            return 0L;
                        }
                        return Long.parseLong(it);
                    }
                }).filter(it -> 0L != it).collect(Collectors.toList());
    }

    /**
     * Builds the selected-organization rows for the entry grid. Keys are re-keyed to bare org ids
     * so they can be matched against OrgTeamTreeBean ids; when two keys share an id before "#",
     * the later put in map iteration order wins. Selection flags are then copied onto the beans
     * fetched by getAdminOrgInfoByIds.
     */
    public static List<OrgTeamTreeBean> buildEntryData(IFormView formView, String struct, boolean isCustomProjectStruct, boolean showCompanyName) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView);
        Map<String, Map<String, Object>> newSelectedValueMap = new HashMap<>();
        // 去掉key中“#”及其后的部分，只保留组织id
        selectedValueMap.entrySet().forEach(entry -> {
            String key = entry.getKey();
            int index = key.indexOf("#");
            if (index != -1) {
                key = key.substring(0, key.indexOf("#"));
            }
            newSelectedValueMap.put(key, entry.getValue());
        });
        if (CollectionUtils.isEmpty(newSelectedValueMap)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // newSelectedValueMap already holds bare ids, so the parser only converts them and drops
        // empty ones.
        List<Long> selectedIds = getSelectedOrgIds(newSelectedValueMap);

        List<OrgTeamTreeBean> selectedOrgInfos = getAdminOrgInfoByIds(selectedIds, struct, isCustomProjectStruct, showCompanyName);
        for (OrgTeamTreeBean orgBean : selectedOrgInfos) {
            // The lookup uses getId().toString(), which matches only because the keys were reduced
            // to bare ids above.
            Map<String, Object> orgEntryInfo = newSelectedValueMap.get(orgBean.getId().toString());
            if (orgEntryInfo == null) {
                continue;
            }
            // The includeSub value is cast straight from the JSON map; it is null when the key is
            // absent.
            orgBean.setIncludesub((Boolean) orgEntryInfo.get("includeSub"));
            // 非依赖关系下，含下级管理组织
            if (null != orgBean.getStructProjectRelyOn() && 0L != orgBean.getStructProjectRelyOn()) {
                orgBean.setIncludeSubAdminOrg(false);
            } else {
                // In every other case the saved flag is kept, and it defaults to false when it was
                // never stored.
                orgBean.setIncludeSubAdminOrg((Boolean) orgEntryInfo.getOrDefault("includeSubAdminOrg", Boolean.FALSE));
            }
        }
        return selectedOrgInfos;
    }

    /**
     * 构建根节点：取层级最高的组织，存在多个时取其公共上级组织
     *
     * @param structProjects 架构方案id
     * @return 根节点
     */
    public static PermTreeNode buildRootNode(List<Long> structProjects, boolean showTips, boolean isCustomProjectStruct, IFormView formView) {
        // 用户组最小层级不在0~2之间时，只查询管理的组织
        List<QFilter> baseQFilterList = getBaseQFilterList();
        // A minimum user-group level from 0 to 2 means no org restriction; any other level limits
        // candidates to the orgs the user's admin groups manage.
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (level < 0 || level > 2) {
            // 管理组织id集合
            List<Long> otIds = HRPermServiceHelper.getAdminGroupOrgTeams(structProjects);
            baseQFilterList.add(new QFilter("orgteam.id", "in", otIds));
        }
        // 存在依赖架构时，同时查询依赖架构的数据
        HRBaseServiceHelper dependencyServiceHelper = new HRBaseServiceHelper("haos_structproject");
        // Reads the rely-on project from one matching project row; when several projects are
        // passed, only that one row's value is used.
        DynamicObject item = dependencyServiceHelper.queryOriginalOne("relyonstructproject.id", new QFilter[]{new QFilter("id", "in", structProjects)});
        long relyOnStructProject = item.getLong("relyonstructproject.id");
        QFilter structProjectFilter;
        // A nonzero rely-on id adds that project to the filter, so its organizations can also
        // become root candidates.
        if (0L != relyOnStructProject) {
            List<Long> allStructProjects = Lists.newArrayList(structProjects);
            allStructProjects.add(item.getLong("relyonstructproject.id"));
            structProjectFilter = new QFilter("structproject.id", "in", allStructProjects);
        } else {
            structProjectFilter = new QFilter("structproject.id", "in", structProjects);
        }
        baseQFilterList.add(structProjectFilter);

        HRBaseServiceHelper serviceHelper = isCustomProjectStruct ? CUSTOM_OT_STRUCT_HELPER : OT_STRUCT_HELPER;
        // The candidates keep structlongnumber so that depth and the common prefix can be derived
        // from it below.
        DynamicObjectCollection ots = serviceHelper.queryOriginalCollection("id,structlongnumber,orgteam.id,orgteam.name", HRPermCommonUtil.listToQFilters(baseQFilterList));
        // Depth is the count of "!"-separated segments in structlongnumber, so "1!5!9" has depth
        // 3. All rows are kept, shallowest first; with more than one, their common prefix is
        // used as the root.
        List<Pair<DynamicObject, Integer>> items = ots.stream().map(it -> Pair.of(it, it.getString("structlongnumber").split("!").length)).sorted(Comparator.comparingInt(Pair::getValue)).collect(Collectors.toList());
        // With no visible rows, a tip is shown only when showTips is set and a form view is given.
        // An empty PermTreeNode is returned rather than null.
        if (items.isEmpty()) {
            // 没有可用组织数据的情况
            if (showTips && null != formView) {
                formView.showTipNotification(ResManager.loadKDString("您没有当前组织架构的数据范围，请先联系上级管理员分配组织架构范围",
                        "PermOTLazyTreeCommonHelper_2", "hrmp-hrcs-business", new Object[]{}));
            }
            LOGGER.error("buildRootNode() is null.");
            return new PermTreeNode();
        }
        DynamicObject rootOT;
        // A single candidate becomes the root directly, with no second query.
        if (items.size() == 1) {
            rootOT = items.get(0).getKey();
        } else {
            List<QFilter> rootBaseQFilterList = getBaseQFilterList();
            // With two or more candidates the root is the org whose long number equals their
            // common prefix. "1!5!9" and "1!5!12" give "1!5". The second query uses the base
            // filters, the struct-project filter and that long number, not the managed-org filter.
            // When no such org exists, the shallowest candidate is used.
            String structLongNumber = getLongestCommonStructLongNumber("!", items.stream().map(Pair::getKey).toArray(DynamicObject[]::new));
            rootBaseQFilterList.add(new QFilter("structlongnumber", "=", structLongNumber));
            rootBaseQFilterList.add(structProjectFilter);
            // queryOne returns one row or null; null falls back to the shallowest candidate on the
            // next line.
            rootOT = serviceHelper.queryOne("orgteam.id,orgteam.name", HRPermCommonUtil.listToQFilters(rootBaseQFilterList));
            if (null == rootOT) {
                rootOT = items.get(0).getKey();
            }
        }
        // The node's id and name are taken from orgteam.id and orgteam.name, and the id is parsed
        // back into a long for the permission check below.
        PermTreeNode rootNode = new PermTreeNode("", rootOT.getString("orgteam.id"), rootOT.getString("orgteam.name"), true);
        rootNode.setChildren(new ArrayList<>());
        rootNode.setIsOpened(true);
        // 没有根节点权限时禁用
        rootNode.setDisabled(!hasRootNodePerm(structProjects, Long.parseLong(rootNode.getId())));
        if (showTips) {
            rootNode.setIcon(MAIN_STRUCT_PROJECT);
        } else {
            rootNode.setIcon(RELY_ON_STRUCT_PROJECT);
        }
        LOGGER.info("buildRootNode() rooNode:{}", rootNode);
        return rootNode;
    }

    /**
     * 根据组织id查询组织信息，名称中带公司名称及禁用标识
     *
     * @param orgIds ids
     * @param struct struct
     * @return 结果
     */
    public static List<OrgTeamTreeBean> getAdminOrgInfoByIds(List<Long> orgIds, String struct, boolean isCustomProjectStruct, boolean showCompanyName) {
        // 关系、主架构id
        long relyOnStruct = 0L;
        // struct must be a numeric string, because it is parsed with Long.parseLong both here and
        // in the mapping below.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject relyOnStructItem = serviceHelper.queryOne("relyonstructproject.id", new QFilter[]{new QFilter("id", "=", Long.parseLong(struct))});
        if (null != relyOnStructItem) {
            long relyOnId = relyOnStructItem.getLong("relyonstructproject.id");
            // relyOnStruct stays 0 when the project row is missing or has no dependency, and that
            // 0 is still placed into the project filter further down.
            if (relyOnId != 0L) {
                // 当前架构存在依赖架构时，取依赖架构id
                relyOnStruct = relyOnStructItem.getLong("relyonstructproject.id");
            }
        }
        HRBaseServiceHelper structServiceHelper = isCustomProjectStruct ? CUSTOM_OT_STRUCT_HELPER : OT_STRUCT_HELPER;
        List<QFilter> baseQFilterList = getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "in", orgIds));
        baseQFilterList.add(new QFilter("structproject", "in", Arrays.asList(Long.parseLong(struct), relyOnStruct)));
        // The aliases enable and structenable separate the organization's own enabled flag from
        // the structure row's flag, which getDisabledName reads separately.
        DynamicObjectCollection items = structServiceHelper.queryOriginalCollection("structproject, orgteam.id, orgteam.number, orgteam.name, orgteam.enable enable, orgteam.otclassify otclassify, enable structenable", HRPermCommonUtil.listToQFilters(baseQFilterList));
        Set<Long> orgTeamIdSet = items.stream().map(it -> it.getLong("orgteam.id")).collect(Collectors.toSet());
        LOGGER.info("Got hr admin org id set: {}.", orgTeamIdSet);
        // Company names are looked up only for orgs whose admin-org type standard id is in the
        // listed set and whose company name is not empty. If an id appears twice, the merge
        // function keeps the first name.
        Map<Long, String> companyMap = Arrays.stream(HR_OT_HELPER.query("id,company.name",
                        new QFilter[]{
                                new QFilter("id", "in", orgTeamIdSet),
                                new QFilter("orgtype.adminorgtypestd.id", "in", Arrays.asList(1030L, 1040L)),
                        }))
                .filter(Objects::nonNull)
                .filter(it -> HRStringUtils.isNotEmpty(it.getString("company.name")))
                .collect(Collectors.toMap(
                        it -> it.getLong("id"),
                        it -> it.getString("company.name"),
                        (oldValue, newValue) -> oldValue));
        LOGGER.info("Got hr admin org company name set: {}.", companyMap);
        final long finalRelyOnStruct = relyOnStruct;
        return items.stream().map(item -> {
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(item.getLong("orgteam.id"));
            orgBean.setNumber(item.getString("orgteam.number"));
            orgBean.setCurrentClassify(item.getLong("otclassify"));
            orgBean.setStructProject(item.getLong("structproject"));
            // Rows from the current struct carry the rely-on id, or 0 when none exists. Rows from
            // the rely-on struct get null. When struct has no dependency, buildEntryData keeps the
            // selected includeSubAdminOrg.
            orgBean.setStructProjectRelyOn(Long.parseLong(struct) == item.getLong("structproject") ? finalRelyOnStruct : null);

            // Orgs without a company entry pass null here, and getDisabledName then adds no
            // company part.
            String name = getDisabledName(item.getString("orgteam.name"), companyMap.get(item.getLong("orgteam.id")),
                    item.getString("enable"), item.getString("structenable"), showCompanyName);
            orgBean.setName(name);
            return orgBean;
        }).collect(Collectors.toList());
    }

    /**
     * Returns the first row for the org. When the org has rows in both the current and the rely-on
     * project, that is whichever row the query returned first. An org with no matching row makes
     * get(0) throw IndexOutOfBoundsException.
     */
    public static OrgTeamTreeBean getAdminOrgInfoById(Long orgId, String struct, boolean isCustomProjectStruct,boolean showCompanyName) {
        List<OrgTeamTreeBean> list = getAdminOrgInfoByIds(Collections.singletonList(orgId), struct, isCustomProjectStruct,showCompanyName);
        return list.get(0);
    }

    /**
     * 组织禁用时在名称后追加（禁用）
     *
     * @param oriName 组织名称
     * @param enable  组织启用状态
     * @return 显示名称
     */
    public static String getDisabledName(String oriName, String enable) {
        // The localized suffix is appended only when enable is exactly "0". For example, "Sales"
        // with "0" gives "Sales（禁用）", and with "1" gives "Sales" unchanged.
        String disabledPrefix = ResManager.loadKDString("（禁用）", "PermOTLazyTreeCommonHelper_1", "hrmp-hrcs-business", new Object[]{});
        String name = oriName;
        if ("0".equals(enable)) {
            name += disabledPrefix;
        }
        return name;
    }

    /**
     * 组织显示名称，可带公司名称及（禁用）
     *
     * @param oriName         组织名称
     * @param companyName     公司名称
     * @param enable          组织启用状态
     * @param structEnable    架构启用状态
     * @param showCompanyName 是否显示公司名称
     * @return 显示名称
     */
    public static String getDisabledName(String oriName, String companyName, String enable, String structEnable, boolean showCompanyName) {
        // When showCompanyName is true, the company name is added in parentheses and the disabled
        // suffix follows the structure row's flag, ignoring the org's own flag. Otherwise the
        // company name is ignored and the org flag decides. For example, "Sales", "C1",
        // structEnable "0" gives "Sales（C1）（禁用）".
        String disabledPrefix = ResManager.loadKDString("（禁用）", "PermOTLazyTreeCommonHelper_1", "hrmp-hrcs-business", new Object[]{});
        String name = oriName;
        // 显示公司名称时，按架构启用状态追加禁用标识
        if (showCompanyName) {
            if (HRStringUtils.isNotEmpty(companyName)) {
                name += ResManager.loadKDString("（%s）", "PermOTLazyTreeCommonHelper_3", "hrmp-hrcs-business", new Object[]{companyName});
            }
            if ("0".equals(structEnable)) {
                name += disabledPrefix;
            }
        } else { // 否则按组织启用状态追加禁用标识
            if ("0".equals(enable)) {
                name += disabledPrefix;
            }
        }
        return name;
    }

    /**
     * Returns the "id" field of every row in entry "entryentity", in row order.
     */
    public static List<Long> getOrgIdsByEntry(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        return collection.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toList());
    }

    public static boolean hasRootNodePerm(final List<Long> structProjectIds, final Long orgId) {
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // Uses the same 0 to 2 range as buildRootNode, so the two methods agree on who is
        // unrestricted.
        if (level >= 0 && level <= 2) {
            return true;
        }
        List<Long> adminGroupOrgIds = HRPermServiceHelper.getAdminGroupOrgTeams(structProjectIds);
        // List.contains compares with Long.equals, so a null orgId simply fails to match.
        return adminGroupOrgIds.contains(orgId);
    }

    /**
     * 查询父组织在给定架构下的所有下级组织
     */
    public static List<OrgTeamTreeBean> getAllChildrenByParentId(Long parentId, List<Long> struct, boolean isCustomProjectStruct, boolean showCompanyName) {
        // Descendants are found in two steps: first the parent's long number is read, then every
        // row whose long number starts with it plus "!" is fetched.
        HRBaseServiceHelper structServiceHelper = isCustomProjectStruct ? CUSTOM_OT_STRUCT_HELPER : OT_STRUCT_HELPER;

        // 1. 查询父组织的结构长编码
        List<QFilter> baseQFilterList = getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "=", parentId));
        baseQFilterList.add(new QFilter("structproject", "in", struct));
        List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);
        // queryOriginalOne yields a single row even when the parent appears in several of the
        // given projects, so only that row's long number is used as the prefix.
        DynamicObject dynamicObject = structServiceHelper.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(baseQFilterList));
        // A parent absent from these projects yields an empty list.
        if (dynamicObject == null) {
            return result;
        }
        String longNumber = dynamicObject.getString("structlongnumber");

        // 2. 按长编码前缀查询所有下级组织
        baseQFilterList = getBaseQFilterList();
        // Appending "!" before the wildcard matches strict descendants only. "1!5" matches "1!5!9"
        // and "1!5!9!3", but neither "1!5" itself nor "1!50".
        baseQFilterList.add(new QFilter("structlongnumber", "like", longNumber + "!" + "%"));
        baseQFilterList.add(new QFilter("structproject", "in", struct));
        String selectFields = "orgteam.id id,orgteam.number number, orgteam.name name,orgteam.enable enable, enable structenable, orgteam.otclassify otclassify,structproject.id";
        // Rows from every given project are returned, so an org present in two projects can appear
        // twice.
        DynamicObjectCollection items = structServiceHelper.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));

        Set<Long> orgTeamIdSet = items.stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
        LOGGER.info("Got hr admin org id set: {}.", orgTeamIdSet);
        Map<Long, String> companyMap = Arrays.stream(HR_OT_HELPER.query("id,company.name",
                        new QFilter[]{
                                new QFilter("id", "in", orgTeamIdSet),
                                new QFilter("orgtype.adminorgtypestd.id", "in", Arrays.asList(1030L, 1040L)),
                        }))
                .filter(Objects::nonNull)
                .filter(it -> HRStringUtils.isNotEmpty(it.getString("company.name")))
                .collect(Collectors.toMap(
                        it -> it.getLong("id"),
                        it -> it.getString("company.name"),
                        (oldValue, newValue) -> oldValue));
        LOGGER.info("Got hr admin org company name set: {}.", companyMap);
        // Unlike getAdminOrgInfoByIds, this loop never sets the rely-on project on the beans.
        for (final DynamicObject item : items) {
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(item.getLong("id"));
            orgBean.setNumber(item.getString("number"));
            orgBean.setCurrentClassify(item.getLong("otclassify"));
            orgBean.setStructProject(item.getLong("structproject.id"));

            String name = getDisabledName(item.getString("name"), companyMap.get(item.getLong("id")),
                    item.getString("enable"), item.getString("structenable"), showCompanyName);
            orgBean.setName(name);
            result.add(orgBean);
        }
        return result;
    }

    /**
     * 统计父组织在给定架构下的所有下级组织数量
     */
    public static int getAllChildrenCountByParentId(Long parentId, List<Long> struct, boolean isCustomProjectStruct) {
        // Uses the same two-step lookup and the same filters as getAllChildrenByParentId, so for
        // the same arguments the count equals the size of that list.
        int count = 0;
        HRBaseServiceHelper serviceHelper = isCustomProjectStruct ? CUSTOM_OT_STRUCT_HELPER : OT_STRUCT_HELPER;
        // 1. 查询父组织的结构长编码
        List<QFilter> baseQFilterList = getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "=", parentId));
        baseQFilterList.add(new QFilter("structproject", "in", struct));
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(baseQFilterList));
        if (dynamicObject == null) {
            return count;
        }
        String longNumber = dynamicObject.getString("structlongnumber");

        // 2. 按长编码前缀统计所有下级组织
        baseQFilterList = getBaseQFilterList();
        baseQFilterList.add(new QFilter("structproject", "in", struct));
        baseQFilterList.add(new QFilter("structlongnumber", "like", longNumber + "!" + "%"));
        // Counts rows in the chosen helper's own entity; a parent absent from these projects
        // returns 0 at the earlier check.
        return serviceHelper.count(serviceHelper.getEntityName(), HRPermCommonUtil.listToQFilters(baseQFilterList));
    }

    /**
     * Requires at least one item, because items[0] is read first. The common prefix is then folded
     * pairwise over the remaining items.
     */
    public static String getLongestCommonStructLongNumber(String splitString, DynamicObject[] items) {
        String structLongNumber = items[0].getString("structlongnumber");
        for (int index = 1; index < items.length; index++) {
            structLongNumber = commonPrefix(splitString, structLongNumber, items[index].getString("structlongnumber"));
        }
        // commonPrefix leaves a trailing separator, and this removes one final character. "1!5!9"
        // and "1!5!12" give "1!5!", which becomes "1!5".
        if (structLongNumber.endsWith(StringEscapeUtils.unescapeJava(splitString))) {
            structLongNumber = structLongNumber.substring(0, structLongNumber.length() - 1);
        }
        return structLongNumber;
    }

    /**
     * Compares whole segments, not characters. "1!5!9" against "1!5!12" gives "1!5!" rather than
     * "1!5!1". Every kept segment is followed by the separator.
     */
    public static String commonPrefix(String splitString, String str1, String str2) {
        String longStr;
        String shortStr;
        if (str1.length() > str2.length()) {
            longStr = str1;
            shortStr = str2;
        } else {
            longStr = str2;
            shortStr = str1;
        }
        StringBuilder result = new StringBuilder();
        String[] longItems = longStr.split(splitString);
        String[] shortItems = shortStr.split(splitString);
        // The loop walks the segments of the string that is shorter in characters and stops at the
        // first segment that differs.
        for (int index = 0; index < shortItems.length; index++) {
            if (!shortItems[index].equals(longItems[index])) {
                break;
            }
            result.append(shortItems[index]).append(StringEscapeUtils.unescapeJava(splitString));
        }
        return result.toString();
    }
}
