/*
 * Holds one dynamic authorization scheme together with the working state built while a message is
 * consumed against it. The configured part is the id, number, name, action, condition, scene,
 * assign and cancel person item ids, roles, assign days and manual-assignment flag. The working
 * part holds grantee lists before and after rule matching, rule parameter values and match results
 * for the assign and cancel sides, and the outputs: permission files to assign, relations to
 * cancel, relation entities to update and role assignment requests to add. The class has no logic,
 * so callers fill and read its fields in whatever order their processing needs.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;

/**
 * 功能描述：动态授权方案
 */
public class DynaScheme {
	/**
	 * 授权方案ID
	 */
	private Long id;
	private String number;

	/**
	 * 授权方案名称
	 */
	private String name;

	/**
	 * 授权行为::授权、撤权、授权&撤权
	 * {@link DynaPermConsts#AUTHACTION_ASSIGN}
	 * {@link DynaPermConsts#AUTHACTION_CANCEL}
	 * {@link DynaPermConsts#AUTHACTION_ASSIGNCANCEL}
	 */
	private String authAction;

	/**
	 * 授权条件
	 */
	private String condition;


	/**
	 * 所属场景Id
	 */
	private Long sceneId;

	/**
	 * 授权人配置id
	 */
	private Long assignPersonItemId;

	/**
	 * 授权人列表
	 */
	private List<PersonInfo> assignPersonInfos;

	/**
	 * 匹配规则后，满足条件的要授权的人员
	 */
	private List<PersonInfo> matchedAssignPersonInfos;

	/**
	 * 匹配规则后，满足条件的要授权且已处理的人员
	 */
	private List<PersonInfo> assignDealedPersonInfos;

	/**
	 * 取消授权人配置id
	 */
	private Long cancelPersonItemId;

	/**
	 * 取消授权人列表
	 */
	private List<PersonInfo> cancelPersonInfos;

	/**
	 * 匹配规则后，不满足条件的人员Id列表
	 */
	private Set<Long> noMatchedUserIds;

	/**
	 * 匹配规则后，要取消授权且已处理的人员
	 */
	private List<PersonInfo> cancelDealedPersonInfos;

	/**
	 * 要授权的权限
	 */
	private List<PermFile> needAssignPermFiles = Lists.newArrayList();

	/**
	 * 要取消授权的关系
	 */
	private Set<kd.hr.hrcs.common.model.perm.UserRoleRelat> needCancelRelats = Sets.newHashSet();

	/**
	 * 需要更新信息的角色授权关系对象
	 */
	private List<DynamicObject> needUpdateRelatDynas = Lists.newArrayListWithExpectedSize(16);

	/**
	 * 批量保存角色分配的请求参数
	 */
	private List<UserRoleAssignParam> needAddRelatParams = Lists.newArrayListWithExpectedSize(16);

	/**
	 * 规则参数值
	 */
	private Map<Long, List<Map<String, Object>>> assignMatchRuleParamVal;

	/**
	 * 规则匹配结果
	 */
	private Map<Long, Map<Long, RuleMatchResponseBO>> assignMatchRuleResult;

	/**
	 * 规则参数值
	 */
	private Map<Long, List<Map<String, Object>>> cancelMatchRuleParamVal;

	/**
	 * 规则匹配结果
	 */
	private Map<Long, Map<Long, RuleMatchResponseBO>> cancelMatchRuleResult;
	/**
	 * 规则参数计算结果
	 */
	List<RuleParamCalResult> ruleParamCalResults = Lists.newArrayListWithExpectedSize(16);

	/**
	 * 授权天数
	 */
	private int assignDays;

	/**
	 * 是否包含人工授权角色
	 */
	private boolean containManualAssign;

	/**
	 * 授权方案包含的角色及有效期
	 */
	private List<SceneRoleInfo> roleList;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Expected to be AUTHACTION_ASSIGN, AUTHACTION_CANCEL or AUTHACTION_ASSIGNCANCEL; the combined
	 * code covers both the assign and the cancel side.
	 */
	public String getAuthAction() {
		return authAction;
	}

	public void setAuthAction(String authAction) {
		this.authAction = authAction;
	}

	/**
	 * The condition is kept as an opaque string; nothing here parses or checks it.
	 */
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * assignDays is a primitive int, so an unset scheme reports 0 rather than null;
	 * containManualAssign likewise defaults to false.
	 */
	public int getAssignDays() {
		return assignDays;
	}

	public void setAssignDays(int assignDays) {
		this.assignDays = assignDays;
	}

	public boolean isContainManualAssign() {
		return containManualAssign;
	}

	public void setContainManualAssign(boolean containManualAssign) {
		this.containManualAssign = containManualAssign;
	}

	/**
	 * roleList has no initializer, so it is null until set, unlike the output collections.
	 */
	public List<SceneRoleInfo> getRoleList() {
		return roleList;
	}

	public void setRoleList(List<SceneRoleInfo> roleList) {
		this.roleList = roleList;
	}

	public Long getSceneId() {
		return sceneId;
	}

	public void setSceneId(Long sceneId) {
		this.sceneId = sceneId;
	}

	/**
	 * The assign and cancel person item ids are set separately, and either may stay null.
	 */
	public Long getAssignPersonItemId() {
		return assignPersonItemId;
	}

	public void setAssignPersonItemId(Long assignPersonItemId) {
		this.assignPersonItemId = assignPersonItemId;
	}

	public Long getCancelPersonItemId() {
		return cancelPersonItemId;
	}

	public void setCancelPersonItemId(Long cancelPersonItemId) {
		this.cancelPersonItemId = cancelPersonItemId;
	}

	/**
	 * needCancelRelats starts as an empty HashSet, so duplicates collapse according to
	 * UserRoleRelat's equals and hashCode. The getter returns the live set, so callers can add to
	 * it directly.
	 */
	public Set<kd.hr.hrcs.common.model.perm.UserRoleRelat> getNeedCancelRelats() {
		return needCancelRelats;
	}

	public void setNeedCancelRelats(Set<kd.hr.hrcs.common.model.perm.UserRoleRelat> needCancelRelats) {
		this.needCancelRelats = needCancelRelats;
	}

	/**
	 * needAssignPermFiles starts as an empty list, so it can be appended to without a null check
	 * unless a setter has replaced it with null.
	 */
	public List<PermFile> getNeedAssignPermFiles() {
		return needAssignPermFiles;
	}

	public void setNeedAssignPermFiles(List<PermFile> needAssignPermFiles) {
		this.needAssignPermFiles = needAssignPermFiles;
	}

	/**
	 * Per the field notes, assignPersonInfos holds every candidate, matchedAssignPersonInfos those
	 * meeting the rules and assignDealedPersonInfos those already handled; all three start null.
	 */
	public List<PersonInfo> getAssignPersonInfos() {
		return assignPersonInfos;
	}

	public void setAssignPersonInfos(List<PersonInfo> assignPersonInfos) {
		this.assignPersonInfos = assignPersonInfos;
	}

	public List<PersonInfo> getMatchedAssignPersonInfos() {
		return matchedAssignPersonInfos;
	}

	public void setMatchedAssignPersonInfos(List<PersonInfo> matchedAssignPersonInfos) {
		this.matchedAssignPersonInfos = matchedAssignPersonInfos;
	}

	/**
	 * noMatchedUserIds holds ids rather than PersonInfo and starts null.
	 */
	public Set<Long> getNoMatchedUserIds() {
		return noMatchedUserIds;
	}

	public void setNoMatchedUserIds(Set<Long> noMatchedUserIds) {
		this.noMatchedUserIds = noMatchedUserIds;
	}

	/**
	 * cancelPersonInfos and cancelDealedPersonInfos mirror the assign side for revocation and also
	 * start null.
	 */
	public List<PersonInfo> getCancelPersonInfos() {
		return cancelPersonInfos;
	}

	public void setCancelPersonInfos(List<PersonInfo> cancelPersonInfos) {
		this.cancelPersonInfos = cancelPersonInfos;
	}

	/**
	 * The match maps are Long-keyed at the top level, and the result maps nest a second Long-keyed
	 * map of RuleMatchResponseBO. Assign and cancel keep separate maps, so filling one leaves the
	 * other null.
	 */
	public Map<Long, List<Map<String, Object>>> getAssignMatchRuleParamVal() {
		return assignMatchRuleParamVal;
	}

	public void setAssignMatchRuleParamVal(Map<Long, List<Map<String, Object>>> assignMatchRuleParamVal) {
		this.assignMatchRuleParamVal = assignMatchRuleParamVal;
	}

	public Map<Long, Map<Long, RuleMatchResponseBO>> getAssignMatchRuleResult() {
		return assignMatchRuleResult;
	}

	public void setAssignMatchRuleResult(Map<Long, Map<Long, RuleMatchResponseBO>> assignMatchRuleResult) {
		this.assignMatchRuleResult = assignMatchRuleResult;
	}

	public Map<Long, List<Map<String, Object>>> getCancelMatchRuleParamVal() {
		return cancelMatchRuleParamVal;
	}

	public void setCancelMatchRuleParamVal(Map<Long, List<Map<String, Object>>> cancelMatchRuleParamVal) {
		this.cancelMatchRuleParamVal = cancelMatchRuleParamVal;
	}

	public Map<Long, Map<Long, RuleMatchResponseBO>> getCancelMatchRuleResult() {
		return cancelMatchRuleResult;
	}

	public void setCancelMatchRuleResult(Map<Long, Map<Long, RuleMatchResponseBO>> cancelMatchRuleResult) {
		this.cancelMatchRuleResult = cancelMatchRuleResult;
	}

	public List<PersonInfo> getAssignDealedPersonInfos() {
		return assignDealedPersonInfos;
	}

	public void setAssignDealedPersonInfos(List<PersonInfo> assignDealedPersonInfos) {
		this.assignDealedPersonInfos = assignDealedPersonInfos;
	}

	public List<PersonInfo> getCancelDealedPersonInfos() {
		return cancelDealedPersonInfos;
	}

	public void setCancelDealedPersonInfos(List<PersonInfo> cancelDealedPersonInfos) {
		this.cancelDealedPersonInfos = cancelDealedPersonInfos;
	}

	/**
	 * ruleParamCalResults has package access and starts as an empty list; the expected size of 16
	 * only sets the initial capacity and is not a limit.
	 */
	public List<RuleParamCalResult> getRuleParamCalResults() {
		return ruleParamCalResults;
	}

	public void setRuleParamCalResults(List<RuleParamCalResult> ruleParamCalResults) {
		this.ruleParamCalResults = ruleParamCalResults;
	}

	/**
	 * needUpdateRelatDynas and needAddRelatParams are likewise created empty, so collectors can
	 * add to them at once; a setter replaces the list rather than merging into it.
	 */
	public List<DynamicObject> getNeedUpdateRelatDynas() {
		return needUpdateRelatDynas;
	}

	public void setNeedUpdateRelatDynas(List<DynamicObject> needUpdateRelatDynas) {
		this.needUpdateRelatDynas = needUpdateRelatDynas;
	}

	public List<UserRoleAssignParam> getNeedAddRelatParams() {
		return needAddRelatParams;
	}

	public void setNeedAddRelatParams(List<UserRoleAssignParam> needAddRelatParams) {
		this.needAddRelatParams = needAddRelatParams;
	}

	/**
	 * Prints the configured fields, the candidate and matched assign lists, the cancel list, the
	 * unmatched ids, the permission files and the cancel relations. The dealt lists, rule maps,
	 * update entities and add requests are left out, and needCancelRelats appears under the label
	 * needCancelRelatIds.
	 */
	@Override
	public String toString() {
		return "DynaScheme{" +
				"id=" + id +
				", number='" + number + '\'' +
				", name='" + name + '\'' +
				", authAction='" + authAction + '\'' +
				", condition='" + condition + '\'' +
				", sceneId=" + sceneId +
				", assignPersonItemId=" + assignPersonItemId +
				", cancelPersonItemId=" + cancelPersonItemId +
				", assignPersonInfos=" + assignPersonInfos +
				", matchedAssignPersonInfos=" + matchedAssignPersonInfos +
				", cancelPersonInfos=" + cancelPersonInfos +
				", noMatchedUserIds=" + noMatchedUserIds +
				", needAssignPermFiles=" + needAssignPermFiles +
				", needCancelRelatIds=" + needCancelRelats +
				", assignDays=" + assignDays +
				", containManualAssign=" + containManualAssign +
				", roleList=" + roleList +
				'}';
	}
}
