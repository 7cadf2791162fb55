package kd.hr.hrcs.bussiness.service.perm;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * Role members: the field permissions kept on a user-role relation (hrcs_userfield).
 */
public class RoleMemberService {

    private RoleMemberService() {
    }

    /**
     * The field permissions of a user-role relation, keyed "appId@entityNumber". Given both an app
     * and an entity, only that entity's setting is read; otherwise every entity's.
     */
    public static Map<String, UserRoleFieldPermInfo> getUserFieldPermInfoFromDatabase(String appIdStr, String entityNumStr,
                                                                                     Object userRoleRelateId) {
        Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        QFilter qFilter = new QFilter("userrolerealt", "=", userRoleRelateId);
        if (HRStringUtils.isNotEmpty(entityNumStr) && HRStringUtils.isNotEmpty(appIdStr)) {
            qFilter.and(new QFilter("entitytype", "=", entityNumStr)).and(new QFilter("app", "=", appIdStr));
        }
        DynamicObject[] userFieldDys = userFieldHelper.query(
                "id, app, entitytype, entryentity, entryentity.fieldname, entryentity.isbanread, entryentity.isbanwrite",
                new QFilter[]{qFilter});
        if (userFieldDys == null) {
            return userRoleFieldPermInfoMap;
        }
        for (DynamicObject userFieldDy : userFieldDys) {
            String appId = userFieldDy.getString("app.id");
            String entityNum = userFieldDy.getString("entitytype.id");
            UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
            userRoleFieldPermInfo.setId(userFieldDy.getLong("id"));
            Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
            List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
            DynamicObjectCollection userFieldEntry = userFieldDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject userFieldRow : userFieldEntry) {
                FieldPermModel fieldPermModel = new FieldPermModel();
                fieldPermModel.setRoleFieldId(userRoleRelateId);
                fieldPermModel.setEntryId(userFieldRow.get("id"));
                String fieldName = userFieldRow.getString("fieldname");
                fieldPermModel.setFiledNum(fieldName);
                fieldPermModel.setEntityNum(entityNum);
                fieldPermModel.setFiledName(fieldMap.get(fieldName));
                fieldPermModel.setIsBanRead(userFieldRow.getString("isbanread"));
                fieldPermModel.setIsBanWrite(userFieldRow.getString("isbanwrite"));
                fieldPermModelList.add(fieldPermModel);
            }
            userRoleFieldPermInfoMap.put(appId + '@' + entityNum, userRoleFieldPermInfo);
        }
        return userRoleFieldPermInfoMap;
    }
}
