/*
 * Adds a dimension id to the inherited DimValue data and compares two instances through hasEquals.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Objects;

import kd.hr.hrcs.common.model.DimValue;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * 动态授权多维
 */
public class DynDim extends DimValue {
	private Long dimId;

	/**
	 * obj must be a DynDim. When both are all-dimension with the same dimId, the result is true
	 * without comparing values: dimId 5, isAll on both, different dimVal still matches. Otherwise
	 * all eight values must match.
	 */
	public boolean hasEquals(Object obj) {
		DynDim dynDim = (DynDim) obj;
		// 全维度才对比dimId
		if (Objects.equals(this.getDimId(), dynDim.getDimId())
				&& this.isAll()
				&& dynDim.isAll()) {
			return true;
		}
		EqualsBuilder equalsBuilder = new EqualsBuilder();
		return equalsBuilder
				.append(this.getDimId(), dynDim.getDimId())
				.append(this.isAll(), dynDim.isAll())
				.append(this.getDimVal(), dynDim.getDimVal())
				.append(this.isContainsSub(), dynDim.isContainsSub())
				.append(this.isAdminContainsSub(), dynDim.isAdminContainsSub())
				.append(this.getStructProjectId(), dynDim.getStructProjectId())
				.append(this.getDynaCondId(), dynDim.getDynaCondId())
				.append(this.getValType(), dynDim.getValType())
				.isEquals();
	}

	public Long getDimId() {
		return this.dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

}
