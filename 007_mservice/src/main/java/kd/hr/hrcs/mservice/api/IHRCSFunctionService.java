/*
 * Declares calls that list function records, as DynamicObject arrays or as tree nodes, selected
 * either by app number or by caller-built QFilter arrays.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;

/**
 * Micro-service interface of HRCSFunctionService, as other apps call it by name.
 */
public interface IHRCSFunctionService {

    DynamicObject[] getFunctionArrayByAppNumber(String appNumber);

    DynamicObject[] getFunctionArrayByFilters(QFilter[] qFilters);

    List<TreeNodeItem> getFunctionTreeItemByAppNumber(String appNumber);

    /**
     * The wider overload adds extra function type numbers and names for the tree.
     */
    List<TreeNodeItem> getFunctionTreeItemByAppNumber(String appNumber, Set<String> extFuncTypeNumbers, Set<String> extFuncTypeNames);

    List<TreeNodeItem> getFunctionTreeItemByFilters(QFilter[] qFilters);
}
