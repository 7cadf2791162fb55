/*
 * Turns role permission log models into localized display text and fills the rows of role log
 * entries. Callers get the single shared instance from getInstance; the methods keep no per-call
 * state, and getLongStringMap is the only user of the static data-rule helper. Dimension values go
 * through setDimValName first, which resolves each value's display name, and then getDimDisValue,
 * which only prints the names already on the models. The field and scope text methods read
 * inverted flags, so a false flag prints as allowed. The entry methods copy model fields straight
 * into the given DynamicObject.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DimGrpLogModel;
import kd.hr.hrcs.common.constants.perm.log.DimLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.FunctionItemLogModel;
import kd.hr.hrcs.common.constants.perm.log.OrgModel;
import kd.hr.hrcs.common.constants.perm.log.RoleDimLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleUserFileModel;
import kd.hr.hrcs.common.constants.perm.log.ScopeModel;

import org.apache.commons.lang3.tuple.Pair;

public class RoleLogBaseService {
    /**
     * volatile lets the double-checked locking in getInstance publish the instance only after it
     * is fully constructed; without it, another thread could see a partly built object.
     */
    private volatile static RoleLogBaseService service = null;
    /**
     * Static and shared by all callers, so its entity name must stay hrcs_datarule for
     * getLongStringMap's first query.
     */
    private final static HRBaseServiceHelper DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_datarule");
    private final static Log LOGGER = LogFactory.getLog(RoleLogBaseService.class);


    /**
     * 单例模式
     *
     * @return RoleLogBaseService
     */
    public static RoleLogBaseService getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (service == null) {
            synchronized (RoleLogBaseService.class) {
                if (service == null) {
                    service = new RoleLogBaseService();
                }
            }
        }
        return service;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private RoleLogBaseService() {
    }

    /**
     * 这里是设置是否勾选维度管控
     *
     * @param isCheck 是否勾选
     * @return String
     */
    public String getCheckDimStr(boolean isCheck) {
        // true gives 开 and false gives 关, so getCheckDimStr(true) returns 维度控权：开.
        String str = isCheck ? ResManager.loadKDString("开", "RoleLogBaseHandler_1", "hrmp-hrcs-business", new Object[]{}) : ResManager.loadKDString("关", "RoleLogBaseHandler_2", "hrmp-hrcs-business", new Object[]{});
        return String.format(ResManager.loadKDString("维度控权：%s", "RoleLogBaseHandler_3", "hrmp-hrcs-business", new Object[]{}), str);
    }

    /**
     * 返回boolVal对应的允许/不允许文本
     *
     * @param boolVal 用于判断是否允许操作
     * @return String
     */
    private String getStringVal(boolean boolVal) {
        // true maps to 允许 and false to 不允许; every caller in this class except getScopeStr passes a
        // negated flag.
        return boolVal ? ResManager.loadKDString("允许", "RoleLogBaseHandler_4", "hrmp-hrcs-business", new Object[]{}) : ResManager.loadKDString("不允许", "RoleLogBaseHandler_5", "hrmp-hrcs-business", new Object[]{});
    }

    /**
     * 返回角色字段权限的查看、编辑权限
     *
     * @param model 角色模块操作日志FieldPermLogModel
     * @return String
     */
    public String getRoleFieldString(FieldPermLogModel model) {
        // Both flags are negated before formatting, so getView() == false prints 【查看】：允许 and
        // getView() == true prints 【查看】：不允许; the same holds for edit. The two lines are joined
        // with a newline.
        String viewStr = String.format(ResManager.loadKDString("【查看】：%s", "RoleLogBaseHandler_6", "hrmp-hrcs-business", new Object[]{}), getStringVal(!model.getView()));
        String editStr = String.format(ResManager.loadKDString("【编辑】：%s", "RoleLogBaseHandler_7", "hrmp-hrcs-business", new Object[]{}), getStringVal(!model.getEdit()));
        return viewStr + "\n" + editStr;
    }

    /**
     * 返回角色字段权限修改前的查看、编辑权限
     *
     * @param model      角色模块操作日志
     * @param isEditEdit 是否修改编辑列
     * @param isViewEdit 是否修改查看列
     * @return String
     */
    public String getBeforeRoleFieldString(FieldPermLogModel model, boolean isEditEdit, boolean isViewEdit) {
        // Uses the before-values with the same inversion as getRoleFieldString.
        String viewStr = String.format(ResManager.loadKDString("【查看】：%s", "RoleLogBaseHandler_6", "hrmp-hrcs-business", new Object[]{}), getStringVal(!model.getBeforeView()));
        String editStr = String.format(ResManager.loadKDString("【编辑】：%s", "RoleLogBaseHandler_7", "hrmp-hrcs-business", new Object[]{}), getStringVal(!model.getBeforeEdit()));
        // Returns only the columns that changed; both changed gives two lines.
        if (isEditEdit && isViewEdit) {
            return viewStr + "\n" + editStr;
        } else if (isViewEdit) {
            return viewStr;
        }
        // Also reached when neither flag is set, so the edit text is the fallback.
        return editStr;
    }

    /**
     * 返回范围权限的修改标志
     *
     * @param model ScopeModel 权限日志模板
     * @return String 修改角色的允许/不允许文本
     */
    public String getScopeStr(ScopeModel model) {
        // No negation here, so modifiable true prints 修改角色：允许.
        return String.format(ResManager.loadKDString("修改角色：%s", "RoleLogBaseHandler_8", "hrmp-hrcs-business", new Object[]{}), getStringVal(model.getModifiable()));
    }

    /**
     * 返回修改前范围权限的修改标志
     *
     * @param model ScopeModel 权限日志模板
     * @return String 修改角色的允许/不允许文本
     */
    public String getBeforeScopeStr(ScopeModel model) {
        // The before text comes from negating the current modifiable flag, so it is always the
        // opposite of getScopeStr for the same model.
        return String.format(ResManager.loadKDString("修改角色：%s", "RoleLogBaseHandler_8", "hrmp-hrcs-business", new Object[]{}), getStringVal(!model.getModifiable()));
    }

    /**
     * 返回包含下级字符串
     *
     * @return String，：（包含下级）
     */
    public String getContainSubStr() {
        return ResManager.loadKDString("（包含下级）", "RoleLogBaseHandler_9", "hrmp-hrcs-business", new Object[]{});
    }

    /**
     * 返回不限字符串
     * 全部的字符串
     *
     * @return String，：不限
     */
    public String getAllStr() {
        return ResManager.loadKDString("不限", "RoleLogBaseHandler_10", "hrmp-hrcs-business", new Object[]{});
    }

    /**
     * 新增字符串
     *
     * @return String，：新增
     */
    public String getAddStr() {
        return ResManager.loadKDString("新增", "RoleLogBaseHandler_11", "hrmp-hrcs-business", new Object[]{});
    }

    /**
     * 删除
     *
     * @return String，：删除字符串
     */
    public String getDelStr() {
        return ResManager.loadKDString("删除", "RoleLogBaseHandler_12", "hrmp-hrcs-business", new Object[]{});
    }

    /**
     * 修改字符串
     *
     * @return String，：修改
     */
    public String getModifyStr() {
        return ResManager.loadKDString("修改", "RoleLogBaseHandler_13", "hrmp-hrcs-business", new Object[]{});
    }

    /**
     * 获取维度值中文名
     *
     * @param model 维度组模型DimGrpLogModel
     * @return String 每个维度一行，如：【维度名称】:维度值1,维度值2
     */
    public String getDimDisValue(DimGrpLogModel model) {
        // Builds one line per group in two passes: values with a structure project are grouped by
        // project, and values without one are grouped by dimension id. Each line is a bracketed
        // header followed by comma-separated value names, and every line ends with a newline,
        // including the last.
        StringBuilder sb = new StringBuilder();
        //获取全部的维度值
        List<DimLogModel> dimLogModelList = model.getDimValues();
        //1、带架构方案的维度，按架构方案分组
        List<DimLogModel> orgDimLogModelList = dimLogModelList.stream().filter(dimLogModel -> dimLogModel.getStructProject() != 0).collect(Collectors.toList());

        // groupingBy collects into a HashMap, so the order of the lines is not tied to input
        // order; within a group the input order is kept.
        Map<Long, List<DimLogModel>> orgGroupDimLogModelMap = orgDimLogModelList.stream().collect(Collectors.groupingBy(DimLogModel::getStructProject));
        //有可能有多个值
        for (Map.Entry<Long, List<DimLogModel>> longListEntry : orgGroupDimLogModelMap.entrySet()) {
            List<DimLogModel> longListEntryValue = longListEntry.getValue();
            for (int i = 0; i < longListEntryValue.size(); i++) {
                DimLogModel dimLogModel = longListEntryValue.get(i);

                boolean adminContainsSub = dimLogModel.getAdminContainsSub();
                boolean containsSub = dimLogModel.getContainsSub();

                String valType = dimLogModel.getValType();

                // Value type 2 is a dynamic condition. It prints only its name and never gets the
                // contains-subordinates suffix.
                if (HRStringUtils.equals("2", valType)) {
                    // Only the first value of a group writes the header, and the dimension name
                    // and project name come from that first value alone.
                    if (i == 0) {
                        sb.append("【")
                                .append(dimLogModel.getDimName())
                                .append("-")
                                .append(dimLogModel.getStructProjectName())
                                .append("】")
                                .append(":")
                                .append(dimLogModel.getDimValName());
                    } else {
                        //是动态条件就直接展示了
                        sb.append(",").append(dimLogModel.getDimValName());
                    }
                } else {
                    if (i == 0) {
                        sb.append("【")
                                .append(dimLogModel.getDimName())
                                .append("-")
                                .append(dimLogModel.getStructProjectName())
                                .append("】")
                                .append(":").append(dimLogModel.getDimValName())
                                //(管理员组织，数据权限组织) 都不包含下级时不显示包含下级标志
                                .append((!adminContainsSub && !containsSub) ? "" : getContainSubStr());
                    } else {
                        sb.append(",").append(dimLogModel.getDimValName())
                                .append((!adminContainsSub && !containsSub) ? "" : getContainSubStr());
                    }
                }
            }
            // Ends each project group's line.
            sb.append("\n");
        }
        //2、不带架构方案的维度，按维度分组
        //（维度名称:维度值1,维度值2）
        List<DimLogModel> otherDimLogModelList = dimLogModelList.stream().filter(dimLogModel -> dimLogModel.getStructProject() == 0).collect(Collectors.toList());
        Map<Long, List<DimLogModel>> groupDimLogModelMap = otherDimLogModelList.stream().collect(Collectors.groupingBy(DimLogModel::getDimId));
        for (Map.Entry<Long, List<DimLogModel>> longListEntry : groupDimLogModelMap.entrySet()) {
            List<DimLogModel> longListEntryValue = longListEntry.getValue();
            for (int i = 0; i < longListEntryValue.size(); i++) {
                DimLogModel dimLogModel = longListEntryValue.get(i);
                // getAll is read only for the first value of a group. For that value, 不限 replaces
                // both the name and the suffix, and any later values in the group are still
                // appended after it.
                boolean all = dimLogModel.getAll();
                boolean adminContainsSub = dimLogModel.getAdminContainsSub();
                boolean containsSub = dimLogModel.getContainsSub();
                if (i == 0) {
                    sb.append("【")
                            .append(dimLogModel.getDimName())
                            .append("】")
                            .append(":")
                            .append(all ? getAllStr() : dimLogModel.getDimValName() + (!adminContainsSub && !containsSub ? "" : getContainSubStr()));
                } else {
                    sb.append(",").append(dimLogModel.getDimValName())
                            .append((!adminContainsSub && !containsSub ? "" : getContainSubStr()));
                }
            }
            sb.append("\n");
        }
        // Example: dimension 部门 with no project, values A with containsSub true and B with both
        // flags false, gives 【部门】:A（包含下级）,B followed by a newline.
        return sb.toString();
    }

    /**
     * 根据维度信息设置内部的维度值名称说明
     *
     * @param dimValues 维度及维度值信息
     */
    public void setDimValName(List<DimGrpLogModel> dimValues) {
        // For each group, it collects the values by dimension id, resolves them in one
        // structDimInfo call, and then writes a name onto each model. Dynamic conditions instead
        // read their name from hrcs_dynacond with one queryOne per model.
        HRBaseServiceHelper dynaCondHelper = new HRBaseServiceHelper("hrcs_dynacond");
        for (DimGrpLogModel dimGrpLogModel : dimValues) {
            Map<Long, List<String>> dimValueList = Maps.newHashMapWithExpectedSize(16);
            List<DimLogModel> dimLogModelList = dimGrpLogModel.getDimValues();
            // Groups this model's values by dimension so that structDimInfo receives every value
            // of a dimension together.
            Map<Long, List<DimLogModel>> collect = dimLogModelList.stream().collect(Collectors.groupingBy(DimLogModel::getDimId));
            for (Map.Entry<Long, List<DimLogModel>> longListEntry : collect.entrySet()) {
                List<DimLogModel> value = longListEntry.getValue();
                List<String> valList = value.stream().map(DimLogModel::getDimVal).collect(Collectors.toList());
                dimValueList.put(longListEntry.getKey(), valList);
            }
            // 获取维度下所有维度值的map，key：dim_id，value:维度值对应的信息
            Map<Long, Map<String, Pair<String, String>>> dimValueMap = PermInitServiceHelper.structDimInfo(dimValueList);
            for (DimLogModel dimLogModel : dimGrpLogModel.getDimValues()) {
                long dimId = dimLogModel.getDimId();
                Long dynaCondId = dimLogModel.getDynaCondId();
                String valType = dimLogModel.getValType();
                if (HRStringUtils.equals("2", valType)) {
                    //如果是动态条件,就直接取动态条件的名字作为维度值名称
                    String dynaPermRangeName = "";
                    // A null or 0 condition id, or a missing record, leaves the model's existing
                    // name unchanged.
                    if (dynaCondId != null && dynaCondId != 0L) {
                        DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                        if (dynamicObject != null) {
                            dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                            dimLogModel.setDimValName(dynaPermRangeName);
                        }
                    }
                } else {
                    // A dimension with no entry in the map also leaves the name unchanged. A
                    // dimension that has an entry but lacks this value gets an empty name.
                    Map<String, Pair<String, String>> stringPairMap = dimValueMap.get(dimId);
                    if (stringPairMap != null) {
                        dimLogModel.setDimValName(stringPairMap.get(dimLogModel.getDimVal()) == null ? "" : stringPairMap.get(dimLogModel.getDimVal()).getLeft());
                    }
                }
            }
        }
    }

    /**
     * 根据单据标识、属性标识、值获取值对应的名称
     *
     * @param entityNumber 实体标识
     * @param propKey      属性标识
     * @param valCode      值
     * @return 设置的值
     */
    public String getComboItemTittle(String entityNumber, String propKey, String valCode) {
        // Looks up the property on the entity's metadata and casts it to ComboProp, so propKey
        // must name a combo field. It returns the localized name of the first item whose value
        // equals valCode, or an empty string when no item matches.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty field = mainEntityType.getAllFields().get(propKey);
        ComboProp comboProp = (ComboProp) field;
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            if (HRStringUtils.equals(comboItem.getValue(), valCode)) {
                return comboItem.getName().getLocaleValue();
            }
        }
        return "";
    }

    /**
     * 获取基础信息映射
     *
     * @param permfileMap   权限档案map-->获取所属组织编码、名称、用户是否禁用
     * @param roleModel     角色信息   --->获取角色编码、名称、是否取交集
     * @param model         人员分配模块模板   --->获取角色id，权限档案id，数据属性，创建时间、开始日期、结束日期、创建人
     * @param orgFuncColDyn 人员分配实体映射
     */
    public void getBaseInfoUserFiles(Map<Long, DynamicObject> permfileMap, RoleInfoLogModel roleModel, RoleUserFileModel model, DynamicObject orgFuncColDyn) {
        // Fills one influenced-user entry row from the assignment model, the role model and the
        // matching permission file.
        orgFuncColDyn.set("influuser_role", model.getRoleId());
        //设置角色编码、名称
        orgFuncColDyn.set("influuser_rolenumber", roleModel.getRoleNumber());
        orgFuncColDyn.set("influuser_rolename", roleModel.getRoleName());
        orgFuncColDyn.set("influuser_permfile", model.getPermFileId());
        DynamicObject permfileDynamicObject = permfileMap.get(model.getPermFileId());
        // Organization number, organization name and the user-forbidden flag are set only when the
        // permission file is in the map; otherwise those fields keep whatever the row already
        // held.
        if (permfileDynamicObject != null) {
            //这里设置所属组织编码、名称
            orgFuncColDyn.set("influuser_fileorgnumber", permfileDynamicObject.getString("org.number"));
            orgFuncColDyn.set("influuser_fileorgname", permfileDynamicObject.getString("org.name"));
            orgFuncColDyn.set("influuser_isuserforbidden", permfileDynamicObject.getBoolean("user.isforbidden"));
        }
        // All three dates share one try block, so a parse failure on the start date also skips the
        // end date and create time. The fields after the catch are still set.
        try {
            // An empty string stores null rather than being parsed.
            orgFuncColDyn.set("influuser_validstart", HRStringUtils.isEmpty(model.getStartTime()) ? null : HRDateTimeUtils.parseDate(model.getStartTime()));
            orgFuncColDyn.set("influuser_validend", HRStringUtils.isEmpty(model.getEndTime()) ? null : HRDateTimeUtils.parseDate(model.getEndTime()));
            orgFuncColDyn.set("influuser_createtime", HRStringUtils.isEmpty(model.getCreateTime()) ? null : HRDateTimeUtils.parseDate(model.getCreateTime()));
        } catch (ParseException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleLogBaseService.getBaseInfoUserFiles",e);
            //日期解析失败只记录日志，不抛出异常
        }
        orgFuncColDyn.set("influuser_dataproperty", model.getDataProperty());
        orgFuncColDyn.set("influuser_creator", model.getCreatorId());
        orgFuncColDyn.set("influuser_intersection", roleModel.getRoleCBisIntersection());
    }

    /**
     * 设置赋权用户
     *
     * @param scopeModel    范围权限模型，提供用户id
     * @param orgFuncColDyn 日志分录实体
     */
    public void getUserDynamicObjects(ScopeModel scopeModel, DynamicObject orgFuncColDyn) {
        // Appends one row per user id to roleopen_influadmin. The rows are added to the existing
        // collection, so repeated calls or duplicate ids produce duplicate rows, and an empty list
        // leaves the entry untouched.
        List<Long> userIds = scopeModel.getUserIds();
        if (CollectionUtils.isNotEmpty(userIds)) {
            //获取影响的管理员集合
            DynamicObjectCollection inFluAdminsDyc = orgFuncColDyn.getDynamicObjectCollection("roleopen_influadmin");
            DynamicObjectType inFluAdminsDynamicObjectType = inFluAdminsDyc.getDynamicObjectType();
            for (Long userId : userIds) {
                DynamicObject orgDyna = new DynamicObject(inFluAdminsDynamicObjectType);
                orgDyna.set("fbasedataid", userId);
                inFluAdminsDyc.add(orgDyna);
            }
            orgFuncColDyn.set("roleopen_influadmin", inFluAdminsDyc);
        }
    }


    /**
     * 将与数据范围同一业务职能的组织加入组织集合
     *
     * @param model                              数据范围日志模型
     * @param orgModelList                       组织模型列表
     * @param orgFuncCollDynamicObjectCollection 组织集合
     */
    private void getOrgDys(DataRangeLogModel model, List<OrgModel> orgModelList, DynamicObjectCollection orgFuncCollDynamicObjectCollection) {
        // Adds only the organizations whose business function id equals the data range's.
        // Organizations under other functions are skipped, so the collection can end up with no
        // added rows.
        DynamicObjectType entityType = orgFuncCollDynamicObjectCollection.getDynamicObjectType();
        //设置对应的组织
        for (OrgModel orgModel : orgModelList) {
            DynamicObject orgDyna = new DynamicObject(entityType);
            Long buCaFuncId = orgModel.getBuCaFuncId();
            // Long.equals compares values, which matters because == on boxed Long compares
            // references and is unreliable outside the small cached range.
            if (buCaFuncId.equals(model.getBuCaFuncId())) {
                orgDyna.set("fbasedataid", orgModel.getOrgId());
                orgFuncCollDynamicObjectCollection.add(orgDyna);
            }
        }
    }


    /**
     * @param model 维度信息
     * @param dr    角色维度分录
     */
    public void setBaseInfoRoleDimEntry(RoleDimLogModel model, DynamicObject dr) {
        //设置对应的元素
        dr.set("roledim_bucafunc", model.getBuCaFuncId());
        // These fields, together with roledim_bucafunc above, identify the dimension row: business
        // function, dimension, app, entity and property key and name.
        dr.set("roledim_dimension", model.getDimId());
        dr.set("roledim_bizapp", model.getAppId());
        dr.set("roledim_entitytype", model.getEntityNum());
        dr.set("roledim_propkey", model.getPropKey());
        dr.set("roledim_propname", model.getPropName());
    }

    /**
     * 设置对应的元素(功能权限)
     *
     * @param model 功能权限入参 功能元素
     * @param dr    功能权限分录
     */
    public void setBaseInfoFuncEntry(FunctionItemLogModel model, DynamicObject dr) {
        //设置对应的元素
        dr.set("rolefunc_bizapp", model.getAppId());
        dr.set("rolefunc_entitytype", model.getEntityNum());
        dr.set("rolefunc_permitem", model.getPermItemId());
    }


    public void getDrEntry(DataRuleModel dataRuleModel, DynamicObject dr) {
        // Data rule rows record only app, entity and permission item; there are no property
        // columns here.
        dr.set("roledr_bizapp", dataRuleModel.getAppId());
        dr.set("roledr_entitytype", dataRuleModel.getEntityNum());
        dr.set("roledr_permitem", dataRuleModel.getPermItemId());
    }

    public void getBdEntry(BDDataRuleModel model, DynamicObject dr) {
        dr.set("rolebddr_bizapp", model.getAppId());
        dr.set("rolebddr_entitytype", model.getEntityNum());
        // The model's field number and field name map to the property key and property name
        // columns.
        dr.set("rolebddr_propkey", model.getFieldNumber());
        dr.set("rolebddr_propname", model.getFieldName());
    }

    /**
     * 设置角色字段权限日志分录
     *
     * @param model 角色字段权限模型
     * @param dr    字段权限分录
     */
    public void setRoleFieldEntry(FieldPermLogModel model, DynamicObject dr) {
        //设置对应的元素
        dr.set("rolefield_bizapp", model.getAppId());
        // The field permission row identifies the field by app, entity, field number and field
        // name.
        dr.set("rolefield_entitytype", model.getEntityNum());
        dr.set("rolefield_propkey", model.getFieldNumber());
        dr.set("rolefield_propname", model.getFieldName());
    }

    /**
     * 根据数据规则主键集合获取id、数据规则展示文本映射
     *
     * @param bdDataRuleIds 入参数据id集合
     * @return key:id，value:规则名称:规则展示文本
     */
    public Map<Long, String> getLongStringMap(List<Long> bdDataRuleIds) {
        // First query reads each rule's entity number and rule text; if an id occurs more than
        // once, the merge function keeps the first value. Each result value is the rule name, a
        // colon and the display text.
        Map<Long, Pair<String, String>> ruleMap = DATA_RULE_HELPER.queryOriginalCollection("id,entitynum,rule", new QFilter[]{new QFilter("id", "in", bdDataRuleIds)}).stream().collect(Collectors.toMap(it -> it.getLong("id"), it -> Pair.of(it.getString("entitynum"), it.getString("rule")), (oldVal, newVal) -> oldVal));
        Map<Long, String> map = Maps.newHashMapWithExpectedSize(ruleMap.size());
        Set<Long> longs = ruleMap.keySet();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_datarule");
        // Second query reads the localized rule names for the ids found by the first query.
        DynamicObject[] dataRuleDyList = hrBaseServiceHelper.query("id,name,rule,entitynum", new QFilter[]{new QFilter("id", "in", longs)});
        Map<Long, List<DynamicObject>> dataRuleMap = Arrays.stream(dataRuleDyList).collect(Collectors.groupingBy(dataRule -> dataRule.getLong("id")));
        for (Map.Entry<Long, Pair<String, String>> longPairEntry : ruleMap.entrySet()) {
            Long key = longPairEntry.getKey();
            Pair<String, String> value = longPairEntry.getValue();
            String name = "";
            if (dataRuleMap.containsKey(key)) {
                // If several records share an id, the name is taken from the first one.
                name = dataRuleMap.get(key).get(0).getLocaleString("name").getLocaleValue();
            }
            // The Pair holds the entity number on the left and the rule on the right, so this
            // passes the rule first and the entity second. Example: id 7 named 本部门 gives 本部门:
            // followed by the display text, and an id with no name gives a leading colon.
            String dataRuleDisplayText = RoleAssignLogBussinessHelper.getDataRuleDisplayText(value.getValue(), value.getKey());
            map.put(key, name + ":" + dataRuleDisplayText);
        }
        return map;
    }


    /**
     * 获取组织列表的拼接字符串
     *
     * @return String，如：组织A（包含下级），组织B
     */
    public String getOrgStr(List<OrgModel> orgRangeList) {
        // Names are joined with a full-width comma and no trailing separator. For example, A with
        // containsSub true and B without it gives A（包含下级），B, and an empty list gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < orgRangeList.size(); i++) {
            String orgName = orgRangeList.get(i).getOrgName();
            boolean containsSub = orgRangeList.get(i).getContainsSub();
            if (i == orgRangeList.size() - 1) {
                sb.append(orgName).append(containsSub ? getContainSubStr() : "");
            } else {
                sb.append(orgName).append(containsSub ? getContainSubStr() : "").append("，");
            }
        }
        return sb.toString();
    }


    /**
     * 按修改的列返回字段权限的查看、编辑文本
     *
     * @param model      角色模块操作日志FieldPermLogModel
     * @param isEditEdit 是否修改编辑列
     * @param isViewEdit 是否修改查看列
     * @return 获取查看、编辑两个列的权限
     */
    public Object getRoleFieldString(FieldPermLogModel model, boolean isEditEdit, boolean isViewEdit) {
        // Current-value counterpart of getBeforeRoleFieldString, with the same inverted flags and
        // the same column selection; when neither flag is set it returns the edit text.
        String viewStr = String.format(ResManager.loadKDString("【查看】：%s", "RoleLogBaseHandler_6", "hrmp-hrcs-business", new Object[]{}), getStringVal(!model.getView()));
        String editStr = String.format(ResManager.loadKDString("【编辑】：%s", "RoleLogBaseHandler_7", "hrmp-hrcs-business", new Object[]{}), getStringVal(!model.getEdit()));
        if (isEditEdit && isViewEdit) {
            return viewStr + "\n" + editStr;
        } else if (isViewEdit) {
            return viewStr;
        } else {
            return editStr;
        }
    }
}
