/*
 * Thin static wrappers around HRBaseServiceHelper for reading and writing records of any entity
 * named by the caller. Each call creates a new helper for the given entity. Read methods follow
 * one rule: an empty property list takes the load path, and a non-empty list queries only the
 * listed properties through the query path.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class CommonRepository {

	public static DynamicObject queryDynamicObjectByPk(String entityName, String selectProperties, Object pk) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		if (HRStringUtils.isEmpty(selectProperties)) {
			// With no property list, the record is loaded through a filter on its id; otherwise
			// only the listed properties are read.
			return serviceHelper.loadDynamicObject(new QFilter("id", "=", pk));
		} else {
			return serviceHelper.queryOne(selectProperties, new QFilter[] { new QFilter("id", "=", pk) });
		}
	}

	public static DynamicObject[] queryDynamicObjectByPks(String entityName, String selectProperties, Object... pks) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		if (HRStringUtils.isEmpty(selectProperties)) {
			// With no property list, the primary keys go directly to the array load. The other
			// branch matches them with an "in" filter on id.
			return serviceHelper.loadDynamicObjectArray(pks);
		} else {
			return serviceHelper.query(selectProperties, new QFilter[] { new QFilter("id", "in", pks) });
		}
	}

	public static DynamicObject queryDynamicObjectByNumber(String entityName, String selectProperties, Object number) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		// Lookup is by the number field rather than the primary key.
		QFilter[] qFilters = {new QFilter("number", "=", number)};
		if (HRStringUtils.isEmpty(selectProperties)) {
			return serviceHelper.loadDynamicObject(qFilters);
		} else {
			return serviceHelper.queryOne(selectProperties, qFilters);
		}
	}

	public static void updateDynamicObject(String entityName, DynamicObject dynamicObject) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		// Single-record update; updateDynamicObjects below passes a whole array in one call.
		serviceHelper.updateDataOne(dynamicObject);
	}

	public static void updateDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		serviceHelper.update(dynamicObjects);
	}

	public static void saveDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		// Array save; saveDynamicObject below handles a single record.
		serviceHelper.save(dynamicObjects);
	}

	public static void saveDynamicObject(String entityName, DynamicObject dynamicObject) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		serviceHelper.saveOne(dynamicObject);
	}

	public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties, QFilter... qFilters) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		if (HRStringUtils.isEmpty(selectProperties)) {
			return serviceHelper.loadDynamicObjectArray(qFilters);
		} else {
			return serviceHelper.query(selectProperties, qFilters);
		}
	}

	public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties, String orderBys, QFilter... qFilters) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		// Sort order is passed on only in the query branch, together with the property list and
		// filters.
		if (HRStringUtils.isEmpty(selectProperties)) {
			return serviceHelper.loadDynamicObjectArray(qFilters);
		} else {
			return serviceHelper.query(selectProperties, qFilters, orderBys);
		}
	}

	public static DynamicObject queryDynamicObject(String entityName, String selectProperties, QFilter... qFilters) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		if (HRStringUtils.isEmpty(selectProperties)) {
			// Returns a single record matching the filters, using the same empty-property rule as
			// the other read methods.
			return serviceHelper.loadDynamicObject(qFilters);
		} else {
			return serviceHelper.queryOne(selectProperties, qFilters);
		}
	}

	public static boolean exist(String entityName, QFilter... qFilters) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		// Returns only whether any record matches the filters; no data is loaded into objects.
		return serviceHelper.isExists(qFilters);
	}


}
