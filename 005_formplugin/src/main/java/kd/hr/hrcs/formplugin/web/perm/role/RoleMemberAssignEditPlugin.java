/*
 * Drives the dialog that assigns a role to one or more permission files or edits one existing
 * assignment. beforeBindData reads the caller's custom parameters (roleId, isUpdate, relationId,
 * permFileIds, roleProperty and the view-only flags), picks view or edit mode, fills the role
 * labels, and builds entry rows through setByUpdate or setByNew. It also loads data-permission
 * models and dimension data into the page cache through PermPageCacheUtil. That cache is the
 * shared state: "viewStatus", "userId" and the data-permission map written at bind time, or by the
 * copy click, are read back when saving. beforeDoOperation checks the dates and calls the save
 * service, and afterDoOperation then switches to view and may notify the user cached at bind time.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.DimChangeCheckService;
import kd.hr.hrcs.bussiness.service.perm.PermNotifyService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

@ExcludeFromJacocoGeneratedReport
public class RoleMemberAssignEditPlugin extends HRDynamicFormBasePlugin{
	
	private static final Log LOG = LogFactory.getLog(RoleMemberAssignEditPlugin.class);
	
	/**
	 * Registers the "copy" button and the "lblnumber" label so that clicks on either reach click
	 * below.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		super.addClickListeners(new String[] {"copy"});
        super.addClickListeners(new String[] {"lblnumber"});
	}
	
    /**
     * Forces edit status before the form opens; beforeBindData may still drop the view to view
     * status for self-assignment, disabled users or held locks.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setStatus(OperationStatus.EDIT);
    }
	
	/**
	 * Handles the two registered controls. "copy" replaces the cached data permissions with the
	 * role's own settings and stores the role's field permissions as JSON, discarding edits made
	 * here. "lblnumber" opens the role maintenance form in a new main tab, captioned with the role
	 * name.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
        if("copy".equals(key)) {
            String roleId = getRoleId();
            // The false flag here differs from the true passed when building a new assignment in
            // beforeBindData; both results go into the same cache slot.
            Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(roleId, false);
            Map<String, UserRoleFieldPermInfo> roleFieldPermInfoFromDatabase = HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null,null, roleId);
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(getPageCache());
            permPageCacheUtil.setDataPerm(roleDataPermModels);
            permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(roleFieldPermInfoFromDatabase));
            // The container must be reloaded after the cache is rewritten, or the page keeps
            // showing the previous permissions.
            RoleServiceHelper.reloadDataPermContainer(getView());
        }else if("lblnumber".equals(key)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_modifyrole");
            Map<String, Object> params = new HashMap<>(16);
            params.put("roleId",getRoleId());
            String roleId = (String) getView().getFormShowParameter().getCustomParam("roleId");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
            DynamicObject role = serviceHelper.queryOne(roleId);
            showParameter.setCaption(role.getString("name"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }
	}
	
	/**
	 * Runs once before binding and fixes the order of work: mode and lock checks, role labels,
	 * entry rows, then the data-permission cache, dimension data, the original-permission snapshot
	 * and the cached user id.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String isForbidden = (String) customParams.get("isforbidden");
		String setupMyself = (String) customParams.get("setupMyself");
		// Self-assignment is checked before the disabled flag, so only its tip shows when both are
		// "true"; either one sets "viewStatus" to "1", otherwise it is "0".
		if(HRStringUtils.equals("true", setupMyself)){
			this.getView().setStatus(OperationStatus.VIEW);
			this.getPageCache().put("viewStatus", "1");
			this.getView().showTipNotification(ResManager.loadKDString("不允许调整自己的记录，以查看方式打开", "RoleMemberAssignEditPlugin_4", "hrmp-hrcs-formplugin"));
		}else if(HRStringUtils.equals("true", isForbidden)){
            this.getView().setStatus(OperationStatus.VIEW);
            this.getPageCache().put("viewStatus", "1");
            this.getView().showTipNotification(ResManager.loadKDString("当前用户为禁用状态，以查看状态打开", "RoleMemberAssignEditPlugin_3", "hrmp-hrcs-formplugin"));            
        }else {
            this.getPageCache().put("viewStatus", "0");
		}
		// 检查编辑锁
		if (customParams.get("isUpdate") != null) {
			boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(getView()), "perm_role", "modify");
			// relationId is read via toString here but cast to Long further down, so callers must
			// pass it as a Long.
			boolean roleAssignDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(customParams.get("relationId").toString(), "hrcs_role",
					"assign");
			// 如果角色在编辑中，提示并禁用
			if (roleModifyDataLock) {
				this.getView().setVisible(Boolean.FALSE, "save");
				this.getPageCache().put("viewStatus", "1");
				RoleMemberAssignServiceHelper.showRoleEditTips(getView());
				// 如果成员在编辑中，提示并禁用
			} else if (roleAssignDataLock) {
				this.getView().setVisible(Boolean.FALSE, "save");
				this.getPageCache().put("viewStatus", "1");
				RoleMemberAssignServiceHelper.showRoleAssignEditTips(getView(), customParams.get("relationId").toString());
			}
		}
		String roleId = (String)customParams.get("roleId");
		this.getModel().setValue("role", roleId);
		// Clears existing rows so that setByUpdate and setByNew start from an empty entry instead
		// of appending to old rows.
		this.getModel().deleteEntryData("entryentity");
		
		// 判断角色是否有数据范围
		boolean existRange = RoleMemberAssignServiceHelper.roleExistDataRange(roleId);
		// 获取角色录入信息
		setLabel(roleId);
		HRRoleFunctionPermHelper.setAssignedAppEntity(getView(), roleId);
		
		// 判断是否是编辑
		if (customParams.get("isUpdate") != null) {
			// 加载编辑逻辑
			setByUpdate(existRange);
			// 获取关联信息
			DynamicObject relation = RoleMemberAssignServiceHelper.getRelationInfoById((Long) customParams.get("relationId"));
			// A missing relation ends binding here, before the dimension data, the original
			// snapshot and the "userId" cache below are set.
			if (ObjectUtils.isEmpty(relation)) {
				return;
			}
			// 将关联id存入formShowParameter
			this.getView().getFormShowParameter().setCustomParam("userRoleRelateId",(Long) customParams.get("relationId"));
			//编辑的时候，1-已自定义：先加载权限，再加载维度数据。
			if(relation.getString("customenable").equals("1")){
				List<RoleDataPermModel> roleDataPermModelList = RoleMemberAssignSaveService.getRoleMemberInfoCustom((Long) customParams.get("relationId"));
				Map<String, RoleDataPermModel> roleDataPermModelMap = Maps.newHashMapWithExpectedSize(roleDataPermModelList.size());
				// Models are keyed by the string form of getHrBuCaFunc; a later model with the
				// same key replaces the earlier one.
				roleDataPermModelList.forEach( (roleDataPermModel) ->{
					RoleDataPermModel model = roleDataPermModelMap.put(String.valueOf(roleDataPermModel.getHrBuCaFunc()), roleDataPermModel);
				} );
				PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(getPageCache());
				permPageCacheUtil.setDataPerm(roleDataPermModelMap);
				RoleServiceHelper.reloadDataPermContainer(getView());
			}
		} else {
			// 处理分配锁
			RoleMemberAssignServiceHelper.roleAssignMembHandleLock(getView());
			// 加载权限数据
			Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(getRoleId(), true);
			PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(getPageCache());
			permPageCacheUtil.setDataPerm(roleDataPermModels);
			
			// 添加逻辑
			String roleProperty = (String) customParams.get("roleProperty");
			List<Long> permFileIds = (List<Long>) customParams.get("permFileIds");
			
			// 没有权限档案时记录错误并返回
            if (CollectionUtils.isEmpty(permFileIds)) {
                LOG.error("beforeBindData() permFileIds is empty");
                return;
            }
			setByNew(permFileIds, existRange, roleProperty);
		}
		// 加载维度数据
		PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(getPageCache());
		// Dimension data is loaded after the data-permission map is in place, and the map is then
		// copied as the original state so later changes can be compared against it.
		permPageCacheUtil.setAssignedDimIntoCache(roleId);
		DimensionHelper.loadRoleDimData(getView(), roleId, permPageCacheUtil);
		permPageCacheUtil.setOriginalDataPerm(permPageCacheUtil.getDataPermMap());
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = (Map<String, Map<String, String>>)getView().getFormShowParameter().getCustomParam("assignedEntityBuCaFuncMap");
        // The entity map from the caller is stored only when present and non-empty; otherwise the
        // cache keeps whatever loadRoleDataPerm left.
        if (null != assignedEntityBuCaFuncMap && !assignedEntityBuCaFuncMap.isEmpty()) {
            permPageCacheUtil.setEntityBuCaFuncMap(assignedEntityBuCaFuncMap);
        }
		// 缓存当前用户
        getPageCache().put("userId",((DynamicObject)this.getModel().getValue("permfile")).getString("user.id"));
	}
	
	/**
	 * Only the "save" operation is handled here; every other operation passes through untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);
		FormOperate fo = (FormOperate) args.getSource();
		if ("save".equalsIgnoreCase(fo.getOperateKey())) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String roleId = (String) customParams.get("roleId");
			String isUpdate = (String) customParams.get("isUpdate");
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
            Map<String, RoleDataPermModel> permDataMap = permPageCacheUtil.getDataPermMap();
            List<RoleDataPermModel> modelList =  new ArrayList<>(permDataMap.values());
			LOG.info("modelList:{}",modelList);
            String roleProperty = (String) customParams.get("roleProperty");
			// 保存人员信息
			Date startDate = (Date)this.getModel().getValue("validstart");
			Date endDate = (Date)this.getModel().getValue("validend");
			// Empty dates get defaults: no start becomes now, and no end becomes start plus 36
			// months (a start in March gives an end in March three years later).
			if(Objects.isNull(startDate)){
				startDate = new Date();
			}
			if(Objects.isNull(endDate)){
				endDate = PermRoleUtil.dateIncreaseByMonth(startDate, 36);
			}
            DynamicObject permFileDy = (DynamicObject)this.getModel().getValue("permfile");

			// A start later than the end cancels the save, so the service calls below never see an
			// inverted range.
			if(startDate.compareTo(endDate)>0){
				this.getView().showErrorNotification(ResManager.loadKDString("开始时间不能晚于结束时间", "RoleMemberAssignEditPlugin_1", "hrmp-hrcs-formplugin"));
				args.setCancel(true);
				return;
			}

            long permFileId = permFileDy.getLong("id");
			String dataProperty = (String)this.getModel().getValue("dataproperty");
			// isUpdate is compared to "1" as a String, while beforeBindData only tests it for
			// null.
			if("1".equals(isUpdate)) {
                // 编辑
                Set<Long> permFileIds = Sets.newHashSetWithExpectedSize(16);
                permFileIds.add(permFileId);
                Map<Long,String> relationAndCustom = Maps.newHashMapWithExpectedSize(16);
                long relationId = (Long)this.getView().getFormShowParameter().getCustomParam("relationId");
                relationAndCustom.put(relationId, dataProperty);
                // The custom save path applies only when the role property and the row's data
                // property are both "1"; other combinations use the plain member save.
                if("1".equals(roleProperty) && HRStringUtils.equals("1", dataProperty)) {
                    // 编辑及自定义时，先校验再保存自定义数据
                    StringBuilder processInfo = new StringBuilder();
                    // checkSaveRoleMember returning true means validation failed; processInfo, if
                    // filled, holds the message shown before cancelling.
                    if(RoleMemberAssignSaveService.checkSaveRoleMember(getView(), processInfo, modelList)){
                        if(HRStringUtils.isNotEmpty(processInfo.toString())) {
                            this.getView().showErrorNotification(processInfo.toString());
                        }
                        // 取消操作
                        args.setCancel(true);
                        return;
                    }
                    RoleMemberAssignSaveService.saveRoleMemCustom(getView(), roleId, permFileId, startDate, endDate, modelList, "userRoleModify", relationId, "hrcs_rolememassign");
                } else {
                    Long[] permFileIdArr = {permFileId};
                    RoleMemberAssignSaveService.saveRoleMember(permFileIdArr, roleId, startDate, endDate, "userRoleModify", relationId, "hrcs_rolememassign");
                }
                // Runs after either save branch, passing the single permission file and the
                // relation id mapped to the chosen data property.
                RoleMemberAssignSaveService.deleteRoleMember(roleId, permFileIds, relationAndCustom);
            }else {
                // 新增
                if("1".equals(roleProperty) && HRStringUtils.equals("1", dataProperty)) {
                    StringBuilder processInfo = new StringBuilder();
                    if(RoleMemberAssignSaveService.checkSaveRoleMember(getView(), processInfo, modelList)){
                        if(HRStringUtils.isNotEmpty(processInfo.toString())) {
                            this.getView().showErrorNotification(processInfo.toString());
                        }
                        args.setCancel(true);
                        return;
                    }
                    RoleMemberAssignSaveService.saveRoleMemCustom(getView(), roleId, permFileId, startDate, endDate, modelList, "userRoleAdd", 0L, "hrcs_rolememassign");
                } else {
                    List<Long> permFileIds = (List<Long>) customParams.get("permFileIds");
                    RoleMemberAssignSaveService.saveRoleMember(permFileIds.toArray(new Long[permFileIds.size()]), roleId, startDate, endDate, "userRoleAdd", 0L, "hrcs_rolememassign");
                }
		    }
		}
	}
	
	
	/**
	 * 设置角色录入数据
	 * 
	 * @param roleId
	 *            角色ID
	 */
	private void setLabel(String roleId) {
		DynamicObject permRole = RoleMemberAssignServiceHelper.getPermRoleById(roleId);
		
		Label labName = getView().getControl("lblname");
		labName.setText(permRole.getString("name"));
		
		Label lblNumber = getView().getControl("lblnumber");
		lblNumber.setText(permRole.getString("number"));
		
		DynamicObject hrRole = RoleMemberAssignServiceHelper.getHRRoleById(roleId);
		if(Objects.nonNull(hrRole)) {
			getModel().setValue("property", hrRole.getString("property"));
			if(Objects.nonNull(hrRole.get("rolegrp"))) {
				Label lblGroup = getView().getControl("lblgroup");
				LOG.info("rolegrp.name is " + hrRole.getString("rolegrp.name"));
				lblGroup.setText(hrRole.getString("rolegrp.name"));
			}
		}
		Label lblProperty = getView().getControl("lblproperty");
		// Reads the combo text of "property" after it was set above, so the label shows the role's
		// property display value.
		lblProperty.setText(RoleServiceHelper.getComboValue("property",getView()));
	}
	
	/**
	 * 编辑逻辑
	 * 
	 * @param existRange
	 *            角色是否有数据范围
	 */
	private void setByUpdate(boolean existRange) {
		long relationId = (long) this.getView().getFormShowParameter().getCustomParam("relationId");
		
		DynamicObject relation = RoleMemberAssignServiceHelper.getRelationInfoById(relationId);
		if (ObjectUtils.isEmpty(relation)) {
			this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除！", "RoleMemberAssignEditPlugin_2", "hrmp-hrcs-formplugin"));
			return;
		}
		this.getModel().batchCreateNewEntryRow("entryentity", 1);
		this.getModel().setValue("permfile", relation.get("permfile.id"), 0);
		boolean enableValidateTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
		if(enableValidateTime ) {
			Date date = new Date();
			if(Objects.nonNull(relation.getDate("validstart"))) {
				this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(relation.getDate("validstart")), 0);
			}else {
				this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(date), 0);
			}
			if(Objects.nonNull(relation.getDate("validend"))) {
				// The end date also goes through formatStartDate, the same formatting used for the
				// start date.
				this.getModel().setValue("validend", PermRoleUtil.formatStartDate(relation.getDate("validend")), 0);
			}else {
				this.getModel().setValue("validend", PermRoleUtil.formatStartDate(PermRoleUtil.dateIncreaseByMonth( date,36)), 0);
			}
			
		}else {
			// With validity time disabled the date-range child of row 0 is hidden instead of
			// filled.
			CardEntry control = (CardEntry)getView().getControl("entryentity");
			control.setChildVisible(false, 0, "effectivedaterange");
		}
		this.getModel().setValue("dataproperty", relation.getString("customenable"), 0);
		if (!existRange) {
			this.getView().setEnable(Boolean.FALSE, 0, "dataproperty");
		}
		this.getView().updateView("entryentity");
		this.getView().setEnable(Boolean.FALSE, 0, "permfile");
		
		// Repeats the role-modify lock check so that, while the role is being edited, the whole
		// view is read-only rather than just the save button hidden.
		boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(getView()), "perm_role", "modify");
		if (roleModifyDataLock) {
			this.getView().setStatus(OperationStatus.VIEW);
		}
	}
	
	/**
	 * 新增逻辑
	 * 
	 * @param permFileIds
	 *            权限档案ID
	 * @param existRange
	 *            角色是否有数据范围
	 * @param roleProperty
	 *            角色类别
	 */
	private void setByNew(List<Long> permFileIds, boolean existRange, String roleProperty) {
		Date date = new Date();
		this.getModel().batchCreateNewEntryRow("entryentity", permFileIds.size());
		boolean enableValidateTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
		for (int index = 0; index < permFileIds.size(); index++) {
			this.getModel().setValue("permfile", permFileIds.get(index), index);
			if(enableValidateTime) {
				this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(date), index);
				this.getModel().setValue("validend", PermRoleUtil.formatStartDate(PermRoleUtil.dateIncreaseByMonth(date,36)), index);
			}else {
				CardEntry control = (CardEntry)getView().getControl("entryentity");
				// Only row 0's date-range child is hidden, and the call repeats on each pass.
				control.setChildVisible(false, 0, "effectivedaterange");
			}
			// A role with a data range and property "1" defaults each row to "0"; a role without a
			// range forces "1" and locks the field.
			if(existRange && "1".equals(roleProperty)) {
					this.getModel().setValue("dataproperty", "0", index);
			}
			if (!existRange) {
				this.getModel().setValue("dataproperty", "1", index);
				this.getView().setEnable(Boolean.FALSE, 0, "dataproperty");
			}
		}
		if (!existRange) {
			// After the loop the data-property field is disabled as a whole, beyond the per-row
			// call on row 0 inside it.
			this.getView().setEnable(Boolean.FALSE, "dataproperty");
		}
		this.getView().updateView("entryentity");
	}
	// 保存后切换为查看状态并通知用户
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
        	this.getView().setStatus(OperationStatus.VIEW);
        	// 用户变更、已过期或维度权限有变化时通知用户
        	notifyUser();
        }
	}
	/**
	 * Returns the "roleId" custom parameter, or null when the caller did not pass one.
	 */
	public String getRoleId() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return (String) customParams.get("roleId");
    }
	
	/**
	 * 通知用户 角色有变化
	 */
	private void notifyUser() {
		// Parses the id cached in beforeBindData, so that method must have reached its final line
		// for this to work.
		Long userId = Long.parseLong(getPageCache().get("userId"));
		Long newUserId = ((DynamicObject) this.getModel().getValue("permfile")).getLong("user.id");
		if (!userId.equals(newUserId)) {
			doNotifyUser();
			return;
		}
		Date endDate = (Date) this.getModel().getValue("validend");
		if (null != endDate) {
			LocalDate endLocaleDate = ZonedDateTime.ofInstant(endDate.toInstant(), ZoneId.systemDefault()).toLocalDate();
			if (LocalDate.now().isAfter(endLocaleDate) || checkDiff()) {
				doNotifyUser();
			}
		}
	}
	
	
	/**
	 * 人员有数据权限，且维度权限有变化
	 */
	private boolean checkDiff() {
		// Only rows with data property "1" can count as changed; any non-zero result from
		// checkDimDiff counts as a change.
		if (!HRStringUtils.equals("1", (String) getModel().getValue("dataproperty"))) {
			return false;
		}
		return 0 != DimChangeCheckService.checkDimDiff(getView());
	}
	
	/**
	 * 通知用户角色变化
	 */
	private void doNotifyUser() {
		// Sends to the user cached at bind time, so after a member change it is the previous user
		// who is notified.
		Long userId = Long.parseLong(getPageCache().get("userId"));
		PermNotifyService.notifyUser(userId);
	}
}
