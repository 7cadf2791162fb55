/*
 * Static lookups over the label-object entities, each reading by label object id, by a caller's
 * filter or by main entity number, with a fresh service helper built on every call.
 */
package kd.hr.hrcs.bussiness.service.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Label objects (hrcs_labelobject), their fields (hrcs_lblobjectfield), settings
 * (hrcs_lblobjconfig) and entities (hrcs_labelobjectrel).
 */
public class LabelObjectServiceHelper {

    private LabelObjectServiceHelper() {
    }

    /**
     * Loads whole rows rather than chosen properties, so callers may read any property of the
     * returned label objects.
     */
    public static DynamicObject[] getLabelObjectsByFilter(QFilter filter) {
        return new HRBaseServiceHelper("hrcs_labelobject").loadDynamicObjectArray(new QFilter[] {filter});
    }

    /**
     * Only the listed properties are queried, so a caller reading any other property of these rows
     * will not find it there.
     */
    public static DynamicObject[] getFields(Long labelObjectId) {
        return new HRBaseServiceHelper("hrcs_lblobjectfield").query(
            "id,fieldname,entitynumber,valuetype,labelobjectid,fieldalias,fieldpath,complextype,controltype",
            new QFilter[] {new QFilter("labelobjectid", "=", labelObjectId)});
    }

    /**
     * loadDynamicObject yields a single row, so one setting row per label object is assumed.
     */
    public static DynamicObject getLblObjConfig(Long labelObjectId) {
        return new HRBaseServiceHelper("hrcs_lblobjconfig")
            .loadDynamicObject(new QFilter[] {new QFilter("labelobjectid", "=", labelObjectId)});
    }

    /**
     * The label objects whose main entity is the given entity.
     */
    public static DynamicObject[] getMainEntities(String mainEntityNumber) {
        return new HRBaseServiceHelper("hrcs_labelobjectrel").query("id,labelobject,entitynumber,entityalias",
            new QFilter[] {new QFilter("entitynumber", "=", mainEntityNumber), new QFilter("entityrole", "=", "main")});
    }
}
