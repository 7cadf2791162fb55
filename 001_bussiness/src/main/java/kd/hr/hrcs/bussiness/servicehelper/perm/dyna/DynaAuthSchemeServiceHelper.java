/*
 * Builds the data behind the dynamic business authorization scheme pages and opens their dialogs,
 * and serves as the default implementation of the scheme rule-parameter filter extension point.
 * Visibility comes from the current user's admin groups: a scheme can be operated when its admin
 * group is one of them or lies below a managed group of at most two levels, and it becomes
 * viewable when an assigned range also covers one of them. The rule parameters a scheme may use
 * are those shared by every enabled data source behind the chosen scenes, and extension plugins
 * can narrow them further. Other methods copy the form's rule configuration and scenes into its
 * search fields and open the role and admin-range forms.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.common.model.perm.EnumInfo;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;

/**
 * 动态业务授权方案服务类
 */
@ExcludeFromJacocoGeneratedReport
public class DynaAuthSchemeServiceHelper implements ISchemeParamRuleCustomFilterPlugin {

    private static final Log LOGGER = LogFactory.getLog(DynaAuthSchemeServiceHelper.class);

    /**
     * 展示管理员分配信息
     *
     * @param schemeId 授权方案Id
     * @param formView 当前formView
     */
    public static void showAdminRangeDetail(Object schemeId, IFormView formView) {
        // Opens the admin-range assignment form as a modal and passes it the scheme's boid, not
        // the id it was given, so the form works from the boid.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("hrcs_dynashemeassign");
        long schemeBoid = querySchemeBoid(schemeId);
        showParameter.setCustomParam("authSchemeId", schemeBoid);
        formView.showForm(showParameter);
    }

    /**
     * Loads only the boid column of the scheme row found by the given id and returns it as a long;
     * queryOne is relied on to find a row here.
     */
    public static long querySchemeBoid(Object schemeId) {
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        DynamicObject schemeBoid = schemeHelper.queryOne("boid", schemeId);
        return schemeBoid.getLong("boid");
    }


    /**
     * 可以展示的方案
     * 当前管理员所在管理范围生成的方案 + 分配了当前用户管理范围的方案
     *
     * @return Set<Long> schemeIds
     */
    public static Set<Long> queryViewableSchemes() {
        // 查询当前用户为管理员的分组
        Map<Long, String> userAdminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(RequestContext.get().getCurrUserId());
        // 可以展示的方案
        Set<Long> affSchemeIds = queryOperationalSchemes(userAdminGroupInfos);
        // 分配了当前用户管理范围的方案
        queryAssignSchemes(affSchemeIds, Sets.newHashSet(userAdminGroupInfos.values()));
        // The set returned by queryOperationalSchemes is filled in place by queryAssignSchemes, so
        // the result is the union of operable schemes and schemes whose assigned range covers one
        // of the user's groups.
        return affSchemeIds;
    }

    /**
     * 可操作的方案
     * 当前登录用户的两个及以下组织产生的方案
     *
     * @return Set<Long> schemeIds
     */
    public static Set<Long> queryOperationalSchemes() {
        // 查询当前用户为管理员的分组
        Map<Long, String> userAdminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(RequestContext.get().getCurrUserId());
        // Looks up the current user's admin groups, keyed by group id with the group's longnumber
        // as value, and delegates to the overload below.
        return queryOperationalSchemes(userAdminGroupInfos);
    }

    /**
     * 查询管理员组在 userAdminGroupInfos 中，或属于两级及以下管理员组下级的动态业务授权方案
     * 返回时，使用一个 set 返回
     *
     * @param userAdminGroupInfos key 分组id，value 分组 longnumber
     * @return schemeIds
     */
    public static Set<Long> queryOperationalSchemes(Map<Long, String> userAdminGroupInfos) {
        // Query the boid of every scheme whose admin group is one of the user's groups or sits
        // below one of the user's top-level groups.
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        QFilter affiliationFilter = new QFilter("admingroup", "in", userAdminGroupInfos.keySet());
        // A top-level group has at most two dot-separated segments: "A" and "A.B" qualify, "A.B.C"
        // does not, so only these groups also reach schemes of their descendants.
        List<String> topAdminGroups = userAdminGroupInfos.values().stream().filter(it -> it.split("\\.").length <= 2).collect(Collectors.toList());
        QFilter topAdminGrpFilter = null;
        // OR-chains one prefix filter per top-level group; the first pass seeds the chain, and
        // each later pass adds to it.
        for (String topAdminGroup : topAdminGroups) {
            if (null == topAdminGrpFilter) {
                // The prefix match ends with a dot, so "A.B.%" matches descendants like "A.B.C"
                // but not a sibling such as "A.BC"; the group itself is covered by affiliation.
                topAdminGrpFilter = new QFilter("admingroup.longnumber", "like", topAdminGroup + ".%");
                continue;
            }
            topAdminGrpFilter = topAdminGrpFilter.or(new QFilter("admingroup.longnumber", "like", topAdminGroup + ".%"));
        }
        // When no managed group is top-level, only direct membership counts; for groups {"A.B",
        // "A.B.C.D"} the filter is admingroup in both ids OR longnumber like "A.B.%".
        QFilter filter = null == topAdminGrpFilter ? affiliationFilter : affiliationFilter.or(topAdminGrpFilter);
        DynamicObjectCollection collection = schemeHelper.queryOriginalCollection("boid", new QFilter[]{filter});
        // Results are collected into a set, so scheme rows that share a boid collapse into one
        // entry.
        return collection.stream().map(it -> it.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     * 方案分配人有当前用户管理范围
     *
     * @param affSchemeIds 可操作的或可展示的方案
     * @param groupNums    当前用户管理的分组编码
     */
    public static void queryAssignSchemes(Set<Long> affSchemeIds, Set<String> groupNums) {
        // Adds to affSchemeIds, in place, every scheme whose assigned admin range covers one of
        // the given group longnumbers; schemes already in the set are skipped by both the query
        // filter and the check inside the loop.
        HRBaseServiceHelper schemeRangeHelper = new HRBaseServiceHelper("hrcs_dynaschemerange");
        QFilter affSchemeFilter = new QFilter("scheme", "not in", affSchemeIds);
        DynamicObject[] schemeRangeArr = schemeRangeHelper.queryOriginalArray(
                "scheme,admingroup.longnumber,includesub", new QFilter[]{affSchemeFilter});

        for (DynamicObject schemeRange : schemeRangeArr) {
            long schemeId = schemeRange.getLong("scheme");
            // A scheme can have several range rows; after its first matching row adds it, this
            // check skips its remaining rows.
            if (!affSchemeIds.contains(schemeId)) {
                boolean includeSub = schemeRange.getBoolean("includesub");
                String adminGroupLongNum = schemeRange.getString("admingroup.longnumber");
                boolean hasRight;
                if (includeSub) {
                    // With includesub a range covers the managed group equal to the range's
                    // longnumber or below it, so "A.B" covers "A.B.C" but not "A.BC".
                    hasRight = groupNums.stream().anyMatch(it -> it.equals(adminGroupLongNum)
                            || it.startsWith(adminGroupLongNum + "."));
                } else {
                    // Without includesub a range matches only the exact group: range "A.B" matches
                    // managed group "A.B" but not "A.B.C".
                    hasRight = groupNums.stream().anyMatch(it -> it.equals(adminGroupLongNum));
                }
                if (hasRight) {
                    affSchemeIds.add(schemeId);
                }
            }
        }
    }

    /**
     * 计算场景交集
     *
     * @param formView 当前formView
     * @return 授权方案参数
     */
    public static List<PermConditionInfo> computeSceneIntersection(IFormView formView) {
        // Chooses which assignment scenes feed the parameter lookup from the authorization action,
        // and whether data sources flagged as cancel may take part.
        DynamicObject dataEntity = formView.getModel().getDataEntity(true);
        String authAction = dataEntity.getString("authaction");
        Set<Long> assignSceneIds = dataEntity.getDynamicObjectCollection("assignsceneentry")
                .stream().map(it -> it.getLong("assignscene.id")).collect(Collectors.toSet());
        Set<Long> allSceneIds = Sets.newHashSetWithExpectedSize(16);
        boolean initSourceIntersection;
        // Action "1" uses the assignment scenes only; action "2" keeps the scene set empty and
        // allows cancel data sources; any other action uses both.
        if (HRStringUtils.equals("1", authAction)) {
            allSceneIds = assignSceneIds;
            initSourceIntersection = false;
        } else if (HRStringUtils.equals("2", authAction)) {
            initSourceIntersection = true;
        } else {
            allSceneIds = assignSceneIds;
            initSourceIntersection = true;
        }
        return queryDyanRuleParams(allSceneIds, initSourceIntersection);
    }

    /**
     * 返回场景对应的授权方案参数
     *
     * @param sceneIds                场景列表
     * @param initSourceIntersection  是否包含取消授权的数据源
     * @return 规则参数列表
     */
    private static List<PermConditionInfo> queryDyanRuleParams(Set<Long> sceneIds, boolean initSourceIntersection) {
        // Maps the scene ids to their message publisher ids, then hands them to the
        // publisher-based overload with the same flag.
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
        QFilter filter = new QFilter("id", "in", sceneIds);
        List<Long> msgPublisherIds = sceneHelper.queryOriginalCollection("msgpublisher.id", new QFilter[]{filter})
                .stream().map(it -> it.getLong("msgpublisher.id")).collect(Collectors.toList());
        // Logs the scenes, publishers and flag so the parameter set chosen for a form can be
        // traced later.
        LOGGER.info("DynaAuthSchemeServiceHelper#queryDyanRuleParams sceneIds: {}, msgPublisherIds: {}, initSourceIntersection: {}.",
                sceneIds, msgPublisherIds, initSourceIntersection);
        return queryDyanRuleParams(msgPublisherIds, initSourceIntersection);
    }

    /**
     * 返回消息源对应的授权方案参数，取各数据源规则参数的交集
     *
     * @param msgPublisherIds 消息源列表
     * @param containsCancel  是否包含取消授权的数据源
     * @return 规则参数列表
     */
    private static List<PermConditionInfo> queryDyanRuleParams(List<Long> msgPublisherIds, boolean containsCancel) {
        // 第一步：拿到消息源对应数据源的规则参数
        HRBaseServiceHelper dsHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        // Picks enabled data sources of the given publishers; with the flag set, any enabled
        // cancel data source is OR-ed in as well, whatever its publisher.
        QFilter dsFilter = new QFilter("msgpublisher", "in", msgPublisherIds).and("enable", "=", "1");
        if (containsCancel) {
            dsFilter = dsFilter.or(new QFilter("iscancelds", "=", Boolean.TRUE).and("enable", "=", "1"));
        }
        DynamicObject[] personParamArr = dsHelper.query("paramentry.ruleparam", new QFilter[]{dsFilter});
        // When no data source matches, an empty list is returned and no rule parameters are
        // queried.
        if (personParamArr.length <= 0) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        // 第二步：取这些数据源共同拥有的规则参数
        List<Long> commonRuleParamList = personParamArr[0].getDynamicObjectCollection("paramentry")
                .stream().map(it -> it.getLong("ruleparam.id")).collect(Collectors.toList());
        // Example: sources listing [1,2,3], [2,3,4] and [3,5] reduce to [2,3] and then to [3]; a
        // single source keeps its whole list.
        for (int index = 1; index < personParamArr.length; index++) {
            // The lambda needs an effectively final copy of the list built on the previous pass,
            // so it is copied before the variable is reassigned.
            List<Long> finalCommonRuleParamList = commonRuleParamList;
            commonRuleParamList = personParamArr[index].getDynamicObjectCollection("paramentry")
                    .stream().map(it -> it.getLong("ruleparam.id"))
                    .filter(finalCommonRuleParamList::contains).collect(Collectors.toList());
        }
        LOGGER.info("DynaAuthSchemeServiceHelper#queryDyanRuleParams personParamArr size: {}, commonRuleParamList: {}.",
                personParamArr.length, commonRuleParamList);

        // 第三步：根据规则参数的id列表，从规则参数实体表中查询出规则参数
        HRBaseServiceHelper paramHelper = new HRBaseServiceHelper("hrcs_dynaruleparam");
        // Loads the shared parameters themselves together with every related parameter that points
        // at one of them, sorted by number.
        QFilter unrelatedParamFilter = new QFilter("id", "in", commonRuleParamList);
        QFilter relateParamFilter = new QFilter("isrelatparam", "=", Boolean.TRUE)
                .and("relatruleparam.id", "in", commonRuleParamList);

        DynamicObject[] ruleParams = paramHelper.query(
                "id,number,name,datatype,entitytype.id,entryentity.value,entryentity.displayvalue",
                new QFilter[]{unrelatedParamFilter.or(relateParamFilter)}, "number asc");
        List<PermConditionInfo> permConditionInfoList = Lists.newArrayListWithExpectedSize(ruleParams.length);
        for (DynamicObject ruleParam : ruleParams) {
            // Each parameter becomes a condition holding its id, name, number and data type; base
            // data and org parameters also get their entity type and plugin filters, and enum
            // parameters get their allowed values.
            String datatype = ruleParam.getString("datatype");
            String number = ruleParam.getString("number");
            PermConditionInfo permConditionInfo = new PermConditionInfo(ruleParam.getLong("id"), ruleParam.getString("name"), ruleParam.getString("number"), datatype);
            if (HRStringUtils.equals("bd", datatype) || HRStringUtils.equals("org", datatype)) {
                permConditionInfo.setBaseDataNumber(ruleParam.getString("entitytype.id"));
                // This class is passed to the proxy as its default implementation; its methods
                // return null maps, which the loops below skip.
                HRPluginProxy<ISchemeParamRuleCustomFilterPlugin> proxy = new HRPluginProxy<>(new DynaAuthSchemeServiceHelper(),
                        ISchemeParamRuleCustomFilterPlugin.class, "kd.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterPlugin", null);
                // Each returned map is keyed by rule-parameter number; only non-null filters
                // stored under this parameter's number are gathered.
                List<Map<String, QFilter>> list = proxy.callReplace(plugin -> plugin.addParamRuleF7ValueCustomFilters());
                List<QFilter> qFilterList = new ArrayList<>();
                if (!CollectionUtils.isEmpty(list)) {
                    for (Map<String, QFilter> stringQFilterMap : list) {
                        if (stringQFilterMap != null && stringQFilterMap.containsKey(number) && stringQFilterMap.get(number) != null) {
                            qFilterList.add(stringQFilterMap.get(number));
                        }
                    }
                }
                // The gathered filters are stored on the condition as one JSON string; with no
                // plugin filters this is an empty JSON array.
                permConditionInfo.setFilters(SerializationUtils.toJsonString(qFilterList));
            } else if (HRStringUtils.equals("enum", datatype)) {
                // Collects the parameter's enum entries as title and value pairs before any plugin
                // narrowing.
                List<EnumInfo> enumList = Lists.newArrayListWithCapacity(10);
                for (DynamicObject dy : ruleParam.getDynamicObjectCollection("entryentity")) {
                    String comboTitle = dy.getString("displayvalue");
                    String comboValue = dy.getString("value");
                    EnumInfo info = new EnumInfo(comboTitle, comboValue);
                    enumList.add(info);
                }

                HRPluginProxy<ISchemeParamRuleCustomFilterPlugin> proxy = new HRPluginProxy<>(new DynaAuthSchemeServiceHelper(),
                        ISchemeParamRuleCustomFilterPlugin.class, "kd.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterPlugin", null);
                // Each plugin map that holds this parameter's number keeps only the values in its
                // list; several such maps narrow the set one after another.
                List<Map<String, List<String>>> mulEnumMap = proxy.callAfter(plugin -> plugin.addParamRuleEnumValueCustomFilters());
                Set<String> set = enumList.stream().map(EnumInfo::getValue).collect(Collectors.toSet());
                // Example: values {A,B,C} and a plugin list [B,C,D] leave {B,C}; a second list [C]
                // leaves {C}.
                if (!CollectionUtils.isEmpty(mulEnumMap)) {
                    for (Map<String, List<String>> stringListMap : mulEnumMap) {
                        if (stringListMap != null && stringListMap.containsKey(number)) {
                            List<String> list = stringListMap.get(number);
                            set.retainAll(list);
                        }
                    }
                }
                // Rebuilds the enum list from the full entries so the kept values stay in their
                // original order, each paired with its title.
                List<EnumInfo> faEnumList = Lists.newArrayListWithCapacity(set.size());
                for (EnumInfo eumInfo: enumList) {
                    if (set.contains(eumInfo.getValue())) {
                        faEnumList.add(eumInfo);
                    }
                }

                permConditionInfo.setEnumInfos(faEnumList);
            }
            // Parameters of any other data type are still returned, with only their basic fields
            // set.
            permConditionInfoList.add(permConditionInfo);
        }

        return permConditionInfoList;
    }

    /**
     * 解析生效规则配置为页面saerch字段的值
     *
     * @param formView 当前formView
     */
    public static void resolveRuleConfigToSearch(IFormView formView) {
        // Reads the full rule configuration that the page cache holds as JSON and turns it into a
        // condition list.
        String allRuleConfigStr = formView.getPageCache().get("allruleconfig");
        PermRuleConditionInfo permRuleConditionInfo = JSONArray.parseObject(allRuleConfigStr, PermRuleConditionInfo.class);
        List<PermConditionInfo> allRuleConfig = permRuleConditionInfo.getConditionList();
        Set<Long> paramIds = Sets.newHashSetWithExpectedSize(allRuleConfig.size());
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> positionIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> labTypeIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> stdPosIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> jobIds = Sets.newHashSetWithExpectedSize(16);
        // Every condition adds its parameter id, even when it has no value; only conditions with a
        // value add ids to the typed sets.
        for (PermConditionInfo permConditionInfo : allRuleConfig) {
            paramIds.add(Long.parseLong(permConditionInfo.getParam()));
            String paramType = getParamType(permConditionInfo);
            String valueStr = permConditionInfo.getValue();
            if (HRStringUtils.isEmpty(valueStr)) {
                continue;
            }
            // Values are comma-separated ids: "101,102" on an org parameter adds 101 and 102 to
            // the admin-org set.
            String[] values = valueStr.split(",");
            if (HRStringUtils.equals("org", paramType)) {
                List<Long> ids = Arrays.stream(values).map(Long::parseLong).collect(Collectors.toList());
                adminOrgIds.addAll(ids);
            } else if (HRStringUtils.equals("bd", paramType)) {
                List<Long> ids = Arrays.stream(values).map(Long::parseLong).collect(Collectors.toList());
                String baseDataNumber = permConditionInfo.getBaseDataNumber();
                if (HRStringUtils.equals("hbpm_positionhr", baseDataNumber)) {
                    positionIds.addAll(ids);
                } else if (HRStringUtils.equals("hbss_laborreltype", baseDataNumber)) {
                    labTypeIds.addAll(ids);
                } else if (HRStringUtils.equals("hbpm_stposition", baseDataNumber)) {
                    stdPosIds.addAll(ids);
                } else if (HRStringUtils.equals("hbjm_jobhr", baseDataNumber)) {
                    jobIds.addAll(ids);
                }
            }
        }
        // Sets remove ids repeated across conditions before each set is written as an array into
        // its search field; an empty set gives an empty array.
        IDataModel model = formView.getModel();
        model.setValue("search_param", paramIds.toArray(new Object[0]));
        model.setValue("search_adminorg", adminOrgIds.toArray(new Object[0]));
        model.setValue("search_pos", positionIds.toArray(new Object[0]));
        model.setValue("search_labtype", labTypeIds.toArray(new Object[0]));
        model.setValue("search_stdpos", stdPosIds.toArray(new Object[0]));
        model.setValue("search_job", jobIds.toArray(new Object[0]));
    }

    /**
     * 解析生效场景为页面saerch字段的值
     *
     * @param view 当前formView
     */
    public static void resolveSceneToSearch(IFormView view) {
        // Copies the scene ids into search fields that match the authorization action, using the
        // same "1", "2" and other branches as computeSceneIntersection.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        List<Long> assignSceneList = dataEntity.getDynamicObjectCollection("assignsceneentry")
                .stream().map(it -> it.getLong("assignscene.id")).collect(Collectors.toList());
        List<Long> cancelSceneList = dataEntity.getDynamicObjectCollection("cancelsceneentry")
                .stream().map(it -> it.getLong("cancelscene.id")).collect(Collectors.toList());
        String authAction = dataEntity.getString("authaction");
        // Action "1" fills only the assignment scene field, action "2" only the cancel scene
        // field, and any other action fills both.
        if (HRStringUtils.equals("1", authAction)) {
            view.getModel().setValue("search_assignscene", assignSceneList.toArray(new Object[0]));
        } else if (HRStringUtils.equals("2", authAction)) {
            view.getModel().setValue("search_cancelscene", cancelSceneList.toArray(new Object[0]));
        } else {
            view.getModel().setValue("search_assignscene", assignSceneList.toArray(new Object[0]));
            view.getModel().setValue("search_cancelscene", cancelSceneList.toArray(new Object[0]));
        }
    }

    /**
     * Default extension-point method; a null result adds no enum narrowing.
     */
    @Override
    public Map<String, List<String>> addParamRuleEnumValueCustomFilters() {
        return null;
    }

    /**
     * Default extension-point method; a null result adds no base data filters.
     */
    @Override
    public Map<String, QFilter> addParamRuleF7ValueCustomFilters() {
        return null;
    }

    /**
     * Maps a saved condition's parameter and value types to the type names used when parsing
     * values: a multi-enum string becomes "enum", a dynamic object whose entity is the admin org
     * becomes "org", other dynamic objects become "bd", and remaining types pass through
     * unchanged.
     */
    private static String getParamType(PermConditionInfo permConditionInfo) {
        if ("string".equals(permConditionInfo.getParamType())
                && "mul_enum".equals(permConditionInfo.getValueDataType())) {
            return "enum";
        } else if ("boolean".equals(permConditionInfo.getParamType())) {
            return "boolean";
        } else if ("dynamicObject".equals(permConditionInfo.getParamType())) {
            if ("haos_adminorghr".equals(permConditionInfo.getBaseDataNumber())) {
                return "org";
            } else {
                return "bd";
            }
        } else {
            return permConditionInfo.getParamType();
        }
    }

    /**
     * 查看角色的详细信息
     *
     * @param roleId 角色id
     */
    public static void showRoleDetails(String roleId, String roleName, IFormView formView, Boolean isView) {
        // Opens the role form in a new main tab to show the given role, with the role name as
        // caption.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_modifyrole");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id is built from the role id, so role 42 gets the page id "role-hypelink-42".
        parameter.setPageId("role-hypelink-" + roleId);
        parameter.setCustomParam("roleId", roleId);
        parameter.setCaption(roleName);
        // In view mode a custom parameter tells the role form to hide its modify button.
        if (isView){
            parameter.setCustomParam("notShowModifyButton", "1");
        }
        formView.showForm(parameter);
    }

    /**
     * 方案编辑提示信息展示
     *
     * @param formView 当前formView
     * @param boid 方案boid
     */
    public static void showChangeTips(IFormView formView,long boid){
        // Checks whether any user-role relation with assign type "2" refers to a scheme with this
        // boid, and so to any scheme row that shares it.
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        boolean exists = userRoleRelateHelper.isExists(new QFilter[]{
            new QFilter("assigntype", "=", "2"),
            new QFilter("scheme.boid", "=", boid),
        });
        // Only when such records exist does a toast note that the edit leaves existing assignments
        // unchanged and that they must be cancelled from the assignment records.
        if (exists){
            formView.showConfirm(ResManager.loadKDString(
                "本次修改不影响已分配的记录，如需更改用户权限，可点击查看分配记录进行取消",
                "DynaAuthSchemeServiceHelper_1", "hrmp-hrcs-business"), MessageBoxOptions.Toast);
        }
    }


}
