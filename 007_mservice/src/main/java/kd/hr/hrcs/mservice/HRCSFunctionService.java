/*
 * Exposes the formula function data of FunctionDataHelper as a service. It returns functions as
 * data objects or as tree items, looked up by app number or by query filters.
 */
package kd.hr.hrcs.mservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hrcs.bussiness.formula.function.FunctionDataHelper;
import kd.hr.hrcs.mservice.api.IHRCSFunctionService;

public class HRCSFunctionService implements IHRCSFunctionService{

	@Override
	public DynamicObject[] getFunctionArrayByAppNumber(String appNumber) {
		// Passes false and two nulls as the helper's remaining arguments; the filter-based
		// variants have no such extras.
		return FunctionDataHelper.getFunctionArrayByAppNumber(appNumber, false, null, null);
	}

	@Override
	public DynamicObject[] getFunctionArrayByFilters(QFilter[] qFilters) {
		return FunctionDataHelper.getFunctionArrayByFilters(qFilters);
	}
	
	@Override
	public List<TreeNodeItem> getFunctionTreeItemByAppNumber(String appNumber) {
		// Behaves the same as the three-argument overload called with null extension number and
		// name sets.
		return FunctionDataHelper.getAllFunctionTreeItemByAppNumber(appNumber, null, null);
	}
	
	@Override
	public List<TreeNodeItem> getFunctionTreeItemByAppNumber(String appNumber, Set<String> extFuncTypeNumbers, Set<String> extFuncTypeNames) {
		return FunctionDataHelper.getAllFunctionTreeItemByAppNumber(appNumber, extFuncTypeNumbers, extFuncTypeNames);
	}
	
	@Override
	public List<TreeNodeItem> getFunctionTreeItemByFilters(QFilter[] qFilters) {
		return FunctionDataHelper.getFunctionTreeItemByFilters(qFilters);
	}

}
