/*
 * Reads role-assignment data from HR permission entities and turns it into the text stored in
 * role-assignment logs. The lookup methods each fetch one record by id from the permission file,
 * role, HR role or user-role relation entity, and return null when none is found. getFieldMap
 * copies the relation's file and role details onto a row the caller passes in and builds a
 * field-to-text map. calUserOrgs groups a role's organization range by function type, and the two
 * string methods render filter conditions and field permissions as display text. The methods share
 * no state, and each one opens its own service helper.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignFieldEnum;
import kd.hr.hrcs.common.model.perminit.OrgRangeBean;

/**
 * 角色分配 日志 业务Helper 只负责查询数据库或者格式化字符串拼接
 */
public class RoleAssignLogBussinessHelper {

    /**
     * 根据ID获取人员权限档案 hrcs_userpermfile
     * @param permFileId 人员权限档案ID
     * @return 人员权限档案
     */
    public static DynamicObject getPermFile(Long permFileId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        // queryOne by primary key loads the whole hrcs_userpermfile record, so the method gives
        // null when no file has that id.
        DynamicObject dyno = helper.queryOne(permFileId);
        if (dyno != null) {
            return dyno;
        }
        return null;
    }

    /**
     * hrcs_userpermfile -> user 人员
     * @param permFileId 人员权限档案ID
     * @return 人员
     */
    public static DynamicObject getUserByPermFile(Long permFileId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        QFilter qFilter = new QFilter("id", "=", permFileId);
        // Only the user field is selected, filtered on the file id, so the result is the
        // referenced user object, or null when the file is missing.
        DynamicObject dyno = helper.queryOne("user", new QFilter[]{qFilter});
        if (dyno != null) {
            return dyno.getDynamicObject("user");
        }
        return null;
    }

    /**
     * 根据角色ID获取角色实体 perm_role
     */
    public static DynamicObject getRoleById(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_role");
        // Looks the role up in perm_role by its string id and gives null when it is absent.
        DynamicObject dyno = helper.queryOne(roleId);
        if (dyno != null) {
            return dyno;
        }
        return null;
    }

    /**
     * 根据角色ID获取角色实体 hrcs_role
     */
    public static DynamicObject getHrcsRoleById(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_role");
        // This is the same lookup as getRoleById, but against the hrcs_role entity.
        DynamicObject dyno = helper.queryOne(roleId);
        if (dyno != null) {
            return dyno;
        }
        return null;
    }

    /**
     * 根据用户角色ID获取实体
     */
    public static DynamicObject getRoleAssignRelate(Long relateId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // Loads the hrcs_userrolerelat row whose permfile, user, role and customenable fields
        // getFieldMap reads.
        DynamicObject dyno = helper.queryOne(relateId);
        if (dyno != null) {
            return dyno;
        }
        return null;
    }

    /**
     * 根据信息生成日志中存储的单条信息
     */
    public static HashMap<Object, Object> getFieldMap(UserRoleAssignParam afterRoleAssignInfo, DynamicObject roleAssignRelate, DynamicObject dyn) {
        // Besides building the map, the method writes permfile, role, rolename and rolenumber onto
        // the caller's dyn, so dyn changes even though only the map is returned. The role id comes
        // from the param, while the name and number come from the relation's role.
        DynamicObject permFile = roleAssignRelate.getDynamicObject("permfile");
        dyn.set("permfile", permFile);

        dyn.set("role", afterRoleAssignInfo.getRoleId());

        DynamicObject user = roleAssignRelate.getDynamicObject("user");
        DynamicObject role = roleAssignRelate.getDynamicObject("role");
        dyn.set("rolename", role.getLocaleString("name").getLocaleValue());
        dyn.set("rolenumber", role.getString("number"));
        String dataProperty = roleAssignRelate.getString("customenable");
        HashMap<Object, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);
        fieldMap.put(RoleAssignFieldEnum.name, user.getLocaleString("name").getLocaleValue());
        fieldMap.put(RoleAssignFieldEnum.number, user.getString("number"));
        // An org with no name gives an empty string in the map rather than null.
        fieldMap.put(RoleAssignFieldEnum.hrbu, permFile.getLocaleString("org.name") == null ? "" : permFile.getLocaleString("org.name").toString());
        fieldMap.put(RoleAssignFieldEnum.rolename, role.getLocaleString("name").getLocaleValue());
        fieldMap.put(RoleAssignFieldEnum.rolenumber, role.getString("number"));
        // A customenable value of "1" marks a custom data range. Any other value, including null,
        // is shown as following the role's own range.
        if (HRStringUtils.equals("1", dataProperty)) {
            fieldMap.put(RoleAssignFieldEnum.dataproperty, ResManager.loadKDString("自定义数据范围", "RoleAssignAddLogHandler_0", "hrmp-hrcs-business"));
        } else {
            fieldMap.put(RoleAssignFieldEnum.dataproperty, ResManager.loadKDString("与角色数据范围一致", "RoleAssignAddLogHandler_1", "hrmp-hrcs-business"));
        }
        String startDate = DateUtils.dateToString(afterRoleAssignInfo.getValidStart(), DatePattern.YYYY_MM_DD);
        String endDate = DateUtils.dateToString(afterRoleAssignInfo.getValidEnd(), DatePattern.YYYY_MM_DD);
        // The range is shown as two yyyy-MM-dd values joined by a tilde, and only when both ends
        // convert. If either end is missing, the field is an empty string.
        if (startDate != null && endDate != null) {
            fieldMap.put(RoleAssignFieldEnum.effectivedaterange, startDate + "~" + endDate);
        } else {
            fieldMap.put(RoleAssignFieldEnum.effectivedaterange, "");
        }
        return  fieldMap;
    }

    /**
     * 根据用户角色参数信息计算用户拥有角色的组织范围
     * @param afterRoleAssignInfo   用户角色参数信息
     * @return  职能类型ID 对应的组织范围
     */
    public static Map<Long, List<OrgRangeBean>> calUserOrgs(UserRoleAssignParam afterRoleAssignInfo){
        List<OrgRangeBean> userOrgRanges = Lists.newArrayListWithExpectedSize(16);

        // For custom data, org entries come from the parameter itself: one bean per org in each
        // buca entry, carrying the bucaId and the include-sub flag. Otherwise the role's own org
        // rows are read from hrcs_rolebu.
        if(afterRoleAssignInfo.isCustomData()){
            // 是自定义
            Map<Long, UserBucaPermDataParam> bucaPermData = afterRoleAssignInfo.getDataRangeParam().getBucaPermData();
            for(UserBucaPermDataParam bucaPermDataParam : bucaPermData.values()){
                Long bucaId = bucaPermDataParam.getBucaId();
                for(Map.Entry<Long, Boolean> orgEntry : bucaPermDataParam.getOrgInfos().entrySet()){
                    OrgRangeBean orgRangeBean = new OrgRangeBean(bucaId, orgEntry.getKey(), orgEntry.getValue());
                    userOrgRanges.add(orgRangeBean);
                }
            }
        }else{
            // 角色的组织范围
            HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
            DynamicObjectCollection orgColl = roleBuHelper.queryOriginalCollection("org.id,containssub,hrbucafunc",
                            new QFilter[]{new QFilter("role", "=" , afterRoleAssignInfo.getRoleId())});
            for(DynamicObject orgDyna : orgColl){
                // Each role org row becomes a bean keyed by its hrbucafunc, with containssub as
                // the include-sub flag.
                OrgRangeBean orgRangeBean = new OrgRangeBean(orgDyna.getLong("hrbucafunc"), orgDyna.getLong("org.id"), orgDyna.getBoolean("containssub"));
                userOrgRanges.add(orgRangeBean);
            }
        }

        // Because grouping is by getBucaFuncId, the keys are the buca ids for custom data and the
        // hrbucafunc ids for role data. An empty range gives an empty map.
        return userOrgRanges.stream().collect(Collectors.groupingBy(userOrgRange -> userOrgRange.getBucaFuncId()));
    }

    // 根据过滤条件、实体编码获取过滤描述内容
    public static String getDataRuleDisplayText(String filterCondition, String entityNumber) {
        // The filter is stored as JSON. An empty filter-row list returns an empty string without
        // loading any entity metadata.
        FilterCondition fc = SerializationUtils.fromJsonString(filterCondition, FilterCondition.class);
        if (CollectionUtils.isEmpty(fc.getFilterRow())) {
            return "";
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, fc);
            filterBuilder.buildFilter();
            // Runs of whitespace collapse to single spaces before the text is trimmed.
            String orgFilterDesc = filterBuilder.getFilterStringDesc().replaceAll("\\s+", " ");
            // The text is cut four characters before its last closing parenthesis, and then its
            // first opening parenthesis is removed. For example, if the last ")" sits at index 9,
            // the kept part is indices 0 to 4, minus its first "(".
            int useMsgIndex = orgFilterDesc.lastIndexOf(")") - 4;
            return orgFilterDesc.substring(0, useMsgIndex).replaceFirst("\\(", "");
        }
    }

    /**
     * 获取用户角色中字段信息
     * @param fieldPermParam  用户角色中字段信息
     * @return　指定格式字符串，包含查看以及编辑
     */
    public static String getUserRoleFieldString(EntityFieldPermParam fieldPermParam){
            // Produces two localized lines, view first and then edit, each showing allowed or not
            // allowed from the read and write flags.
            String viewStr = String.format(ResManager.loadKDString("【查看】：%s", "RoleLogBaseHandler_6", "hrmp-hrcs-business"), getStringVal(fieldPermParam.isCanRead()));
            String editStr = String.format(ResManager.loadKDString("【编辑】：%s","RoleLogBaseHandler_7", "hrmp-hrcs-business"), getStringVal(fieldPermParam.isCanWrite()));
            return viewStr + "\n" + editStr;
    }

    /**
     * Maps a permission flag to the localized word for allowed or not allowed.
     */
    private static String getStringVal(boolean view){
        return  view? ResManager.loadKDString("允许","RoleLogBaseHandler_4", "hrmp-hrcs-business"): ResManager.loadKDString("不允许","RoleLogBaseHandler_5", "hrmp-hrcs-business");
    }

}
