/*
 * Groups a scene id, a map from role keys to OrgRangeBean lists, a string-to-string role-id map, a
 * list of DynUserDimModel rows and one ApplyRecord in a mutable holder, with no checks or derived
 * values.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.hr.hrcs.common.model.perminit.OrgRangeBean;

/***
 * 动态授权列表数据
 */
public class DynPermModel {
	private Long sceneId;
	/**
	 * Starts as an empty map sized for 16, while the other collections start null, so only this
	 * one can be read without a null check before a setter runs.
	 */
	private Map<String, List<OrgRangeBean>> roleOrgRangeMap = Maps.newHashMapWithExpectedSize(16);
	private Map<String, String> sysUserRoleIdMap;
	private List<DynUserDimModel> userDimModels;
	private ApplyRecord applyRecord;

	/**
	 * The accessor names say ApplyRd, but they read and write the ApplyRecord field.
	 */
	public ApplyRecord getApplyRd() {
		return applyRecord;
	}

	public void setApplyRd(ApplyRecord applyRecord) {
		this.applyRecord = applyRecord;
	}

	public Long getSceneId() {
		return sceneId;
	}

	public void setSceneId(Long sceneId) {
		this.sceneId = sceneId;
	}

	public Map<String, String> getSysUserRoleIdMap() {
		return sysUserRoleIdMap;
	}

	public void setSysUserRoleIdMap(Map<String, String> sysUserRoleIdMap) {
		this.sysUserRoleIdMap = sysUserRoleIdMap;
	}

	public Map<String, List<OrgRangeBean>> getRoleOrgRangeMap() {
		return roleOrgRangeMap;
	}

	public void setRoleOrgRangeMap(Map<String, List<OrgRangeBean>> roleOrgRangeMap) {
		this.roleOrgRangeMap = roleOrgRangeMap;
	}

	public List<DynUserDimModel> getUserDimModels() {
		return userDimModels;
	}

	public void setUserDimModels(List<DynUserDimModel> userDimModels) {
		this.userDimModels = userDimModels;
	}

	@Override
	public String toString() {
		return "DynPermModel{" +
				"sceneId=" + sceneId +
				", roleOrgRangeMap=" + roleOrgRangeMap +
				", sysUserRoleIdMap=" + sysUserRoleIdMap +
				", userDimModels=" + userDimModels +
				", applyRd=" + applyRecord +
				'}';
	}
}
