/*
 * Lets a tester run batch user-role operations from a form. The delete and assign toolbar items
 * turn every row of the entry grid into one batch request to UserRoleService, and only the
 * response's error message is written back to the result field. Delete sends user, role and org
 * triples. Assign builds one bean per row with org, role, validity dates, the custom-data flag,
 * creator and optional permission data keyed by bucaId, parsed from JSON.
 */
package kd.hr.hrcs.formplugin.web.test;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.UserRoleService;

import org.apache.commons.lang3.tuple.Triple;

/**
 * @desc 用户角色测试
 */
public class BatchUserRoleTestPlugin extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the two toolbar item keys that itemClick dispatches on.
        this.addItemClickListeners("delete", "assign");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");

        if (HRStringUtils.equals(itemKey, "delete")) {
            // Each triple is user id, role id as a string, and org id. All rows go in a single
            // call, which is an empty list when the grid has no rows.
            List<Triple<Long, String, Long>> userRoleList = coll.stream()
                    .map(it -> Triple.of(it.getLong("userid"), it.getString("roleid"), it.getLong("orgid")))
                    .collect(Collectors.toList());
            HrApiResponse hrApiResponse = new UserRoleService().batchDeleteUserRole(userRoleList);
            this.getModel().setValue("result", hrApiResponse.getErrorMessage());
        } else if (HRStringUtils.equals(itemKey, "assign")) {
            List<UserRoleBatchAssignBean> permList = Lists.newArrayListWithExpectedSize(coll.size());
            for (DynamicObject entryRow : coll) {
                boolean isCustomData = entryRow.getBoolean("iscustomdata");
                UserRoleBatchAssignBean userRoleBatchAssignBean = new UserRoleBatchAssignBean(
                        entryRow.getLong("userid"),
                        entryRow.getLong("orgid"),
                        entryRow.getString("roleid"),
                        entryRow.getDate("validstart"),
                        entryRow.getDate("validend"),
                        isCustomData,
                        entryRow.getLong("creatorid.id")
                );

                // 用户权限组织数据
                String bucaPermDataStr = entryRow.getString("bucapermdata_tag");
                // Permission data is used only for custom-data rows whose bucapermdata_tag holds
                // non-empty JSON. Every other row gets an empty map rather than null.
                if (isCustomData && HRStringUtils.isNotEmpty(bucaPermDataStr)) {
                    List<UserBucaPermDataParam> bucaPermDataList = JSONArray.parseArray(bucaPermDataStr, UserBucaPermDataParam.class);
                    // The merge function returns its first argument, which is the entry already in
                    // the map, so the earlier element wins when bucaIds repeat. For example, with
                    // ids 7, 7, 9 the map holds the first 7 and the 9.
                    Map<Long, UserBucaPermDataParam> bucaPermData = bucaPermDataList.stream()
                            .collect(Collectors.toMap(UserBucaPermDataParam::getBucaId, it -> it, (newVal, oldVal) -> newVal));
                    userRoleBatchAssignBean.setBucaPermData(bucaPermData);
                } else {
                    userRoleBatchAssignBean.setBucaPermData(new HashMap<>(0));
                }

                permList.add(userRoleBatchAssignBean);
            }
            // All assignment beans are sent in one batch call, and the reply's error message
            // replaces the result field.
            HrApiResponse hrApiResponse = new UserRoleService().batchUserAssignRole(permList);
            this.getModel().setValue("result", hrApiResponse.getErrorMessage());
        }
    }
}
