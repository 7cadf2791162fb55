/*
 * Records permission-log data for a data rule and describes what the rule affects.
 * getDataRuleLogModel reads the rule and renders its condition as display text. Unless only base
 * data is asked for, it then calls getAffectRoleDataRule to list the roles whose standard or
 * base-data rule entries reference the rule. It also calls getAffectRoleAssignDataRule to list the
 * user-role relations that receive the rule, either through user custom rules or inherited from
 * role rules; each entry is built by getRoleAssignLogModel. dataRuleLogInit serializes a
 * before-model and the current model into one hrcs_permlog record, and compareFilterControls
 * reports whether an edited filter condition changed. All members are static, and the only shared
 * state is the query helpers.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleLogRoleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleLogRoleAssignModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleLogRoleModel;
import kd.hr.hrcs.common.constants.perm.log.FieldModel;

/**
 * 查询数据规则日志
 **/
public class DataRuleLogServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(DataRuleLogServiceHelper.class);
    /**
     * Non-final helper for hrcs_datarule, shared by dataRuleLogInit and getDataRuleLogModel to
     * load a rule by primary key.
     */
    private static HRBaseServiceHelper dataRuleServiceHelper = new HRBaseServiceHelper("hrcs_datarule");
    /**
     * Loads role data rule records; both affect queries filter them on the standard entry or the
     * base-data entry referencing the rule.
     */
    private static final HRBaseServiceHelper ROLE_DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_roledatarule");
    /**
     * Loads user custom data rule records, which link to a user-role relation through their
     * userrolerelate field.
     */
    private static final HRBaseServiceHelper USER_DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");

    /**
     * Writes a single log record for an operation on a data rule, after the caller has filled
     * dataRuleLogModel (including its before-model). Nothing is written when permission logging is
     * disabled. Any exception, such as a rule id that no longer loads, is caught and logged here,
     * so the operation that called this is never interrupted by logging.
     */
    public static void dataRuleLogInit(String opType, DataRuleLogModel dataRuleLogModel) {
        try {
            if (!PermCommonUtil.isEnablePermLog()) {
                return;
            }
            HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_permlog");
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            DynamicObject permLogDy = logHelper.generateEmptyDynamicObject();

            // The number has second precision followed by a fixed "000" suffix, for example
            // 20240101120000 plus 000 gives a 17-character number; calls within the same second
            // produce the same number.
            String logNumber = HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss") + String.format("%03d", 0);
            permLogDy.set("number", logNumber);
            permLogDy.set("operator", RequestContext.get().getCurrUserId());
            permLogDy.set("datarule", dataRuleLogModel.getDataRuleId());
            // The rule is reloaded from the database to copy its current number, localized name
            // and the number of the entity it filters.
            DynamicObject dynamicObject = dataRuleServiceHelper.queryOne(dataRuleLogModel.getDataRuleId());
            DynamicObject entitynum = dynamicObject.getDynamicObject("entitynum");
            String number = entitynum.getString("number");
            permLogDy.set("datarulenumber", dynamicObject.getString("number"));
            permLogDy.set("datarulename", dynamicObject.getLocaleString("name").getLocaleValue());
            permLogDy.set("entitytype", number);
            permLogDy.set("operationtime", new Date());
            permLogDy.set("clienttype", "web");
            // Stores the data-rule entity type, taken from a freshly generated empty hrcs_datarule
            // object rather than from the loaded rule.
            permLogDy.set("opentitytype", new HRBaseServiceHelper("hrcs_datarule").generateEmptyDynamicObject().getDataEntityType());
            // Only "modify" sets the button name and log type 3015; any other opType saves the
            // record without them.
            if (HRStringUtils.equals(opType, "modify")) {
                permLogDy.set("opbtnname", ResManager.loadKDString("修改", "PermLogService_5", "hrmp-hrcs-business"));
                permLogDy.set("logtype", 3015L);
            }
            // Both snapshots are stored as JSON, with the before side from the model's
            // before-model and the after side from the whole model.
            permLogDy.set("beforeopdata", SerializationUtils.toJsonString(dataRuleLogModel.getBeforeDataRuleModel()));
            permLogDy.set("afteropdata", SerializationUtils.toJsonString(dataRuleLogModel));
            dynamicObjectCollection.add(permLogDy);
            PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        } catch (Exception exception) {
            LOGGER.error("kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper.roleAssignPermLog error", exception);
        }
    }


    /**
     * Builds the log model for one data rule. pkValue must be a Long, because it is cast for the
     * rule id and for the affect queries. The base part is one field, "ruleSet", holding readable
     * text of the rule's condition for the entity it filters. When baseOnly is false, the lists of
     * affected roles and affected user-role relations are filled as well; each step's duration is
     * logged separately.
     */
    public static DataRuleLogModel getDataRuleLogModel(Object pkValue, boolean baseOnly) {
        long ruleStart = System.currentTimeMillis();
        DynamicObject dynamicObject = dataRuleServiceHelper.queryOne(pkValue);
        DynamicObject entitynum = dynamicObject.getDynamicObject("entitynum");
        String number = entitynum.getString("number");
        String entityName = entitynum.getLocaleString("name").getLocaleValue();
        // The stored rule text is turned into display text against the entity's number, so the log
        // shows a readable condition rather than raw rule data.
        String rule = (String) dynamicObject.get("rule");
        String dataRuleDisplayText = RoleAssignLogBussinessHelper.getDataRuleDisplayText(rule, number);
        DataRuleLogModel dataRuleLogModel = new DataRuleLogModel();
        dataRuleLogModel.setEntityName(entityName);
        dataRuleLogModel.setDataRuleId((Long) pkValue);
        ArrayList<FieldModel> fieldModelList = Lists.newArrayListWithCapacity(16);
        dataRuleLogModel.setFieldModelList(fieldModelList);
        FieldModel fieldModel = new FieldModel();
        fieldModel.setPropName(ResManager.loadKDString("条件规则设置", "DataRuleLogServiceHelper_0", "hrmp-hrcs-business"));
        fieldModel.setPropNum("ruleSet");
        fieldModel.setVal(dataRuleDisplayText);
        fieldModelList.add(fieldModel);
        long ruleEnd = System.currentTimeMillis();
        LOGGER.info("getDataRuleLogModel task cost: {}.", ruleEnd - ruleStart);
        // 只需要获取条件规则基本信息时，提前返回。不再查询其他内容。
        if (baseOnly) {
            return dataRuleLogModel;
        }
        long start = System.currentTimeMillis();
        // This step and the next one each load the same role data rule records independently; they
        // do not share results.
        getAffectRoleDataRule((Long) pkValue, dataRuleLogModel);
        long end = System.currentTimeMillis();
        LOGGER.info("getAffectRoleDataRule task cost: {}.", end - start);
        long assignStart = System.currentTimeMillis();
        getAffectRoleAssignDataRule((Long) pkValue, dataRuleLogModel);
        long assignEnd = System.currentTimeMillis();
        LOGGER.info("getAffectRoleAssignDataRule task cost: {}.", assignEnd - assignStart);
        return dataRuleLogModel;
    }

    /**
     * 查询条件规则影响到的角色标准数据规则和基础数据规则
     **/
    public static void getAffectRoleDataRule(Long pkValue, DataRuleLogModel dataRuleLogModel) {
        // A record is returned if either of its entries references the rule, so rows for other
        // rules come back too and are filtered out in the loops below.
        QFilter qFilter = new QFilter("roledataruleentry.datarule", "=", pkValue);
        qFilter.or(new QFilter("hrcs_rolebdruleentry.bddatarule", "=", pkValue));
        DynamicObject[] roleDataRuleDys = ROLE_DATA_RULE_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        ArrayList<BDDataRuleLogRoleModel> bdDataRuleLogRoleModels = Lists.newArrayListWithCapacity(16);
        ArrayList<DataRuleLogRoleModel> dataRuleLogRoleModels = Lists.newArrayListWithCapacity(16);
        for (DynamicObject roleDataRuleDy : roleDataRuleDys) {
            String appId = roleDataRuleDy.getString("app");
            String entityId = roleDataRuleDy.getString("entitytype");
            DynamicObject role = roleDataRuleDy.getDynamicObject("role");
            // Records without a role are skipped entirely, including their base-data entries.
            if (role == null) {
                continue;
            }
            // The role is reloaded to get its localized name and display number; roleNum itself is
            // set to the role id.
            DynamicObject roleByDb = RoleAssignLogBussinessHelper.getRoleById(role.getPkValue().toString());
            DynamicObjectCollection entry = roleDataRuleDy.getDynamicObjectCollection("roledataruleentry");
            for (DynamicObject dynamicObject : entry) {
                String permItemId = dynamicObject.getString("permitem.id");
                Long dataRuleId = dynamicObject.getLong("datarule.id");
                if (pkValue.equals(dataRuleId)) {
                    DataRuleLogRoleModel dataRuleLogRoleModel = new DataRuleLogRoleModel();
                    dataRuleLogRoleModel.setApp(appId);
                    dataRuleLogRoleModel.setEntityType(entityId);
                    dataRuleLogRoleModel.setRoleNum(role.getString("id"));
                    dataRuleLogRoleModel.setRoleName(roleByDb.getLocaleString("name").getLocaleValue());
                    dataRuleLogRoleModel.setRoleNumDisplay(roleByDb.getString("number"));
                    dataRuleLogRoleModel.setPermItem(permItemId);
                    dataRuleLogRoleModels.add(dataRuleLogRoleModel);
                }
            }
            DynamicObjectCollection bdEntry = roleDataRuleDy.getDynamicObjectCollection("hrcs_rolebdruleentry");
            // If the entity's field map cannot be built, only this record's base-data rows are
            // lost; its standard rows are already collected and the loop goes on to the next
            // record.
            try {
                Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(entityId);
                for (DynamicObject dynamicObject : bdEntry) {
                    String propKey = dynamicObject.getString("propkey");
                    Long bdDataRuleId = dynamicObject.getLong("bddatarule.id");
                    if (pkValue.equals(bdDataRuleId)) {
                        BDDataRuleLogRoleModel bdDataRuleLogRoleModel = new BDDataRuleLogRoleModel();
                        bdDataRuleLogRoleModel.setApp(appId);
                        bdDataRuleLogRoleModel.setEntityType(entityId);
                        bdDataRuleLogRoleModel.setRoleNumDisplay(roleByDb.getString("number"));
                        bdDataRuleLogRoleModel.setRoleNum(role.getString("id"));
                        bdDataRuleLogRoleModel.setRoleName(roleByDb.getLocaleString("name").getLocaleValue());
                        bdDataRuleLogRoleModel.setField(propKey);
                        // The field name comes from the entity's field map keyed by propkey; a key
                        // missing from the map leaves the name null.
                        bdDataRuleLogRoleModel.setFieldName(entityFieldMap.get(propKey));
                        bdDataRuleLogRoleModels.add(bdDataRuleLogRoleModel);
                    }
                }
            } catch (Exception exception) {
                LOGGER.error("RolePermLogServiceHelper.getEntityFieldMap error", exception);
            }
        }
        // Both lists are always set, and they are empty when no role references the rule.
        dataRuleLogModel.setAffectDataRuleRoleList(dataRuleLogRoleModels);
        dataRuleLogModel.setAffectBDDataRuleRoleList(bdDataRuleLogRoleModels);
    }

    /**
     * 查询条件规则影响到的员工角色
     **/
    public static void getAffectRoleAssignDataRule(Long pkValue, DataRuleLogModel dataRuleLogModel) {
        // 获取条件规则影响到的角色标准数据规则和基础数据规则
        QFilter qFilter = new QFilter("roledataruleentry.datarule", "=", pkValue);
        qFilter.or(new QFilter("hrcs_rolebdruleentry.bddatarule", "=", pkValue));
        DynamicObject[] roleDataRuleDys = ROLE_DATA_RULE_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        ArrayList<DataRuleLogRoleAssignModel> dataRuleLogRoleModels = Lists.newArrayListWithCapacity(16);
        //影响条件规则的员工角色关联，且有自定义数据规则的
        HRBaseServiceHelper userRoleRelatehelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        //找到 影响到的用户自定义数据规则/用户基础数据自定义数据规则
        QFilter userDataRuleQFilter = new QFilter("dataruleentry.datarule", "=", pkValue);
        userDataRuleQFilter.or(new QFilter("bddataruleentry.bddatarule", "=", pkValue));
        DynamicObject[] userDataRuleArr = USER_DATA_RULE_HELPER.loadDynamicObjectArray(new QFilter[]{userDataRuleQFilter});
        // User data rules without a relation map to 0L, so the id list and the grouping below use
        // the same key for them.
        List<Object> userRoelRelateIds = Arrays.stream(userDataRuleArr).map(userDataRule ->
                userDataRule.getDynamicObject("userrolerelate") == null ? 0L : userDataRule.getDynamicObject("userrolerelate").getPkValue()).collect(Collectors.toList());
        Map<Object, List<DynamicObject>> userDataRuleGroups = Arrays.stream(userDataRuleArr).collect(Collectors.groupingBy(userDataRule ->
                userDataRule.getDynamicObject("userrolerelate") == null ? 0L : userDataRule.getDynamicObject("userrolerelate").getPkValue()));
        //找到所有影响到的员工角色关系(且自定义且有自定义角色)
        DynamicObject[] allUserRoleRelates = userRoleRelatehelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", userRoelRelateIds)});
        for (DynamicObject userRoleRelate : allUserRoleRelates) {
            if (userRoleRelate != null) {
                String dataProperty = userRoleRelate.getString("customenable");
                DynamicObject role = userRoleRelate.getDynamicObject("role");
                // Only custom-enabled relations ("1") that still have a role count here; a user
                // data rule belonging to a non-custom relation is ignored in this phase.
                if (role != null && HRStringUtils.equals("1", dataProperty)) {
                    // The grouping key is the relation's primary key, so each relation picks up
                    // exactly the user data rules that point to it.
                    List<DynamicObject> userDataRules = userDataRuleGroups.get(userRoleRelate.getPkValue());
                    if (!CollectionUtils.isEmpty(userDataRules)) {
                        for (DynamicObject userrRoleRelate : userDataRules) {
                            String appId = userrRoleRelate.getString("app.id");
                            String entityId = userrRoleRelate.getString("entitytype.number");
                            DynamicObjectCollection dataRuleEntry = userrRoleRelate.getDynamicObjectCollection("dataruleentry");
                            for (DynamicObject dataRule : dataRuleEntry) {
                                Long dataRuleId = dataRule.getLong("datarule.id");
                                if (pkValue.equals(dataRuleId)) {
                                    String permItemId = dataRule.getString("permitem.id");
                                    getRoleAssignLogModel(appId, entityId, role, dataRuleLogRoleModels, permItemId, userRoleRelate, "0");
                                }
                            }
                            DynamicObjectCollection bdDataRuleEntry = userrRoleRelate.getDynamicObjectCollection("bddataruleentry");
                            for (DynamicObject bdDataRule : bdDataRuleEntry) {
                                Long dataRuleId = bdDataRule.getLong("bddatarule.id");
                                if (pkValue.equals(dataRuleId)) {
                                    String propKey = bdDataRule.getString("propkey");
                                    getRoleAssignLogModel(appId, entityId, role, dataRuleLogRoleModels, propKey, userRoleRelate, "1");
                                }
                            }
                        }
                    }
                }
            }
        }
        //找到受影响但已改为非自定义数据的角色关系，添加到日志中
        List<Long> assignedRelateIds = dataRuleLogRoleModels.stream().map(dataRuleLogRoleAssignModel -> dataRuleLogRoleAssignModel.getRelateId()).collect(Collectors.toList());
        // Role data rules without a role contribute "0" so the id list stays aligned with the
        // records; such records are skipped again in the loop below.
        List<String> roleIds = Arrays.stream(roleDataRuleDys).map(roleDataRuleDy -> roleDataRuleDy.getDynamicObject("role") == null ? "0" : roleDataRuleDy.getDynamicObject("role").getString("id")).collect(Collectors.toList());
        DynamicObject[] userRoleRelateArr = userRoleRelatehelper.loadDynamicObjectArray(new QFilter[]{new QFilter("role", "in", roleIds)});
        // Relations are grouped by role id as a string, matching the lookup by
        // role.getString("id") below.
        Map<String, List<DynamicObject>> userRoleRelateMap = Arrays.stream(userRoleRelateArr).collect(Collectors.groupingBy(userRoleRelate -> userRoleRelate.getDynamicObject("role").getString("id")));
        for (DynamicObject roleDataRuleDy : roleDataRuleDys) {
            String appId = roleDataRuleDy.getString("app");
            String entityId = roleDataRuleDy.getString("entitytype");
            DynamicObject role = roleDataRuleDy.getDynamicObject("role");
            if (role != null) {
                String isintersection = role.getString("isintersection");
                String property = role.getString("property");
                DynamicObjectCollection entry = roleDataRuleDy.getDynamicObjectCollection("roledataruleentry");
                DynamicObjectCollection bdDataRuleEntry = roleDataRuleDy.getDynamicObjectCollection("hrcs_rolebdruleentry");
                List<DynamicObject> userRoleRelates = userRoleRelateMap.get(role.getString("id"));
                if (!CollectionUtils.isEmpty(userRoleRelates)) {
                    // When property is "0", every relation of the role receives the rule
                    // regardless of its customenable value, unless the first phase already listed
                    // it.
                    if (HRStringUtils.equals("0", property)) {//默认继承的避免标准数据规则重复
                        for (DynamicObject dynamicObject : entry) {
                            String permItemId = dynamicObject.getString("permitem.id");
                            Long dataRuleId = dynamicObject.getLong("datarule.id");
                            if (pkValue.equals(dataRuleId)) {
                                for (DynamicObject userRoleRelate : userRoleRelates) {
                                    if (assignedRelateIds.contains(userRoleRelate.getPkValue())) {
                                        continue;
                                    }
                                    getRoleAssignLogModel(appId, entityId, role, dataRuleLogRoleModels, permItemId, userRoleRelate, "0");
                                }
                            }
                        }
                        for (DynamicObject dynamicObject : bdDataRuleEntry) {
                            String propKey = dynamicObject.getString("propkey");
                            Long dataRuleId = dynamicObject.getLong("bddatarule.id");
                            if (pkValue.equals(dataRuleId)) {
                                for (DynamicObject userRoleRelate : userRoleRelates) {
                                    if (assignedRelateIds.contains(userRoleRelate.getPkValue())) {
                                        continue;
                                    }
                                    getRoleAssignLogModel(appId, entityId, role, dataRuleLogRoleModels, propKey, userRoleRelate, "1");
                                }
                            }
                        }
                    } else {
                        for (DynamicObject dynamicObject : entry) {
                            String permItemId = dynamicObject.getString("permitem.id");
                            Long dataRuleId = dynamicObject.getLong("datarule.id");
                            if (pkValue.equals(dataRuleId)) {
                                if (HRStringUtils.equals("1", isintersection) || HRStringUtils.equals("2", isintersection)) {
                                    for (DynamicObject userRoleRelate : userRoleRelates) {
                                        if (assignedRelateIds.contains(userRoleRelate.getPkValue())) {
                                            continue;
                                        }
                                        getRoleAssignLogModel(appId, entityId, role, dataRuleLogRoleModels, permItemId, userRoleRelate, "0");
                                    }
                                } else {
                                    for (DynamicObject userRoleRelate : userRoleRelates) {
                                        if (assignedRelateIds.contains(userRoleRelate.getPkValue())) {
                                            continue;
                                        }
                                        String dataProperty = userRoleRelate.getString("customenable");
                                        if (HRStringUtils.equals("0", dataProperty)) {
                                            getRoleAssignLogModel(appId, entityId, role, dataRuleLogRoleModels, permItemId, userRoleRelate, "0");
                                        }
                                    }
                                }
                            }
                        }
                        // Base-data rows follow the same isintersection and customenable rules as
                        // the standard rows above, but produce type "1" entries keyed by propkey.
                        for (DynamicObject dynamicObject : bdDataRuleEntry) {
                            String propKey = dynamicObject.getString("propkey");
                            Long dataRuleId = dynamicObject.getLong("bddatarule.id");
                            if (pkValue.equals(dataRuleId)) {
                                if (HRStringUtils.equals("1", isintersection) || HRStringUtils.equals("2", isintersection)) {
                                    for (DynamicObject userRoleRelate : userRoleRelates) {
                                        if (assignedRelateIds.contains(userRoleRelate.getPkValue())) {
                                            continue;
                                        }
                                        getRoleAssignLogModel(appId, entityId, role, dataRuleLogRoleModels, propKey, userRoleRelate, "1");
                                    }
                                } else {
                                    for (DynamicObject userRoleRelate : userRoleRelates) {
                                        if (assignedRelateIds.contains(userRoleRelate.getPkValue())) {
                                            continue;
                                        }
                                        String dataProperty = userRoleRelate.getString("customenable");
                                        if (HRStringUtils.equals("0", dataProperty)) {
                                            getRoleAssignLogModel(appId, entityId, role, dataRuleLogRoleModels, propKey, userRoleRelate, "1");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The list is always set, and it is empty when nothing is affected.
        dataRuleLogModel.setAffectRoleAssignList(dataRuleLogRoleModels);
    }

    /**
     * Appends one affected-relation entry built from a relation and the role that carries the
     * rule. dataRuleType "0" stores the last text argument as a permission item, and any other
     * value stores it as a field key and looks up its name in the entity's field map. Unlike
     * getAffectRoleDataRule, a failing field-map lookup is not caught here, so it reaches the
     * caller. The relation must have a permission file, since its id and org number and name are
     * read directly.
     */
    private static void getRoleAssignLogModel(String appId, String entityId, DynamicObject role, ArrayList<DataRuleLogRoleAssignModel> dataRuleLogRoleModels, String permItemIdOrPropKey, DynamicObject userRoleRelate, String dataRuleType) {
        DynamicObject permFile = userRoleRelate.getDynamicObject("permfile");
        userRoleRelate.getDynamicObject("user");
        userRoleRelate.getDynamicObject("role");
        String dataProperty = userRoleRelate.getString("customenable");
        DataRuleLogRoleAssignModel dataRuleLogRoleAssignModel = new DataRuleLogRoleAssignModel();
        dataRuleLogRoleAssignModel.setApp(appId);
        dataRuleLogRoleAssignModel.setEntityType(entityId);
        // The role is looked up twice: once for its localized name and number, and once through
        // getHrcsRoleById for the isintersection value stored on the entry.
        DynamicObject roleByDb = RoleAssignLogBussinessHelper.getRoleById(role.getPkValue().toString());
        dataRuleLogRoleAssignModel.setRoleName(roleByDb.getLocaleString("name").getLocaleValue());
        dataRuleLogRoleAssignModel.setRoleNum(roleByDb.getString("number"));
        dataRuleLogRoleAssignModel.setRole(role.getString("id"));
        if (HRStringUtils.equals("0", dataRuleType)) {
            dataRuleLogRoleAssignModel.setPermItem(permItemIdOrPropKey);
        } else {
            dataRuleLogRoleAssignModel.setFieldKey(permItemIdOrPropKey);
            Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(entityId);
            dataRuleLogRoleAssignModel.setFieldName(entityFieldMap.get(permItemIdOrPropKey));
        }
        dataRuleLogRoleAssignModel.setCustomEnable(dataProperty);
        dataRuleLogRoleAssignModel.setPermFile(permFile.getLong("id"));
        dataRuleLogRoleAssignModel.setPermFileOrgNum(permFile.getString("org.number"));
        dataRuleLogRoleAssignModel.setPermFileOrgName(permFile.getLocaleString("org.name").toString());
        // The relation id stored here is what getAffectRoleAssignDataRule collects to skip
        // relations already listed in its first phase.
        dataRuleLogRoleAssignModel.setRelateId(userRoleRelate.getLong("id"));
        DynamicObject hrcsRoleById = RoleAssignLogBussinessHelper.getHrcsRoleById(role.getPkValue().toString());
        dataRuleLogRoleAssignModel.setIntersection(hrcsRoleById.getString("isintersection"));
        dataRuleLogRoleModels.add(dataRuleLogRoleAssignModel);
    }

    /**
     * 数据规则编辑时，过滤条件和规则是否改变
     *
     * @param entityNumber 单据实体
     * @param beforeFilterCondition 编辑之前的过滤条件
     * @param nowFilterCondition    编辑之后的过滤条件
     * @return 过滤条件是否改变
     */
    public static boolean compareFilterControls(String entityNumber, String beforeFilterCondition, String nowFilterCondition) {
        QFilter newQFilter;
        // An empty condition is replaced by the always-true filter 1 = 1, so two empty conditions
        // compare equal and the method returns false.
        if (HRStringUtils.isEmpty(nowFilterCondition)) {
            newQFilter = new QFilter("1", "=", "1");
        } else {
            // Non-empty conditions are JSON converted into a QFilter against the given entity, and
            // both sides go through the same conversion so their serialized forms can be compared.
            newQFilter = KeywordMappingServiceHelper.convertJsonToQFilter(entityNumber, nowFilterCondition);
        }

        QFilter oldQFilter;
        if (HRStringUtils.isEmpty(beforeFilterCondition)) {
            oldQFilter = new QFilter("1", "=", "1");
        } else {
            oldQFilter = KeywordMappingServiceHelper.convertJsonToQFilter(entityNumber, beforeFilterCondition);
        }
        String newQFilterStr = newQFilter.toSerializedString();
        String oldQFilterStr = oldQFilter.toSerializedString();
        // For example, if the before condition is empty and the now condition converts to a real
        // filter, the "1 = 1" text differs from the new filter's text and the method returns true.
        boolean isSame = oldQFilterStr.equals(newQFilterStr);
        if (!isSame) {
            return true;
        }
        return false;
    }


}
