package kd.hr.hrcs.bussiness.service.perm.check.handler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Common steps of the dimension filter handlers. Unless a handler overrides it, the field is filtered on the granted
 * values ("in").
 */
public abstract class AbstractDimQFilterHandler implements IDimQFilterHandler {

    /**
     * Null or "all" values lift the restriction.
     */
    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
        RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {
        if (isContainAll(dimValues)) {
            return null;
        }
        // An unsupported field also means no restriction, not an empty result.
        String filterKey = buildQfilterPropKey(entityNum, propKey, customParam);
        if (isNotSupportFilterProperty(filterKey)) {
            return null;
        }
        List<Object> values = Lists.newArrayList();
        for (DimValue value : dimValues) {
            // Empty values are skipped. If none are left, the filter is "in" on an empty list.
            if (HRStringUtils.isNotEmpty(value.getDimVal())) {
                // On "long" fields the values are converted so they compare as numbers. A
                // non-numeric value then throws NumberFormatException.
                values.add("long".equals(propType) ? (Object) Long.valueOf(value.getDimVal()) : value.getDimVal());
            }
        }
        return new QFilter(filterKey, "in", values);
    }

    /** Whether one of the values grants everything ("all"). */
    protected boolean isContainAll(List<DimValue> dimValues) {
        if (dimValues == null) {
            return false;
        }
        for (DimValue value : dimValues) {
            if (value.isAll()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The field the filter is put on: a reference field is filtered on its id, a multi-select one on
     * the ids of the rows it refers to; a dotted path is used as it stands.
     */
    protected String buildQfilterPropKey(String entityNum, String propKey, Map<String, Object> customParam) {
        if (HRStringUtils.isEmpty(propKey)) {
            return null;
        }
        // "id" and dotted paths are already complete keys. Example: "org.number" stays
        // "org.number".
        if ("id".equals(propKey) || propKey.contains(".")) {
            return propKey;
        }
        // Without an entity number, or with unknown metadata, the field is treated as a single
        // reference. Example: "org" becomes "org.id", while a multi-select "orgs" becomes
        // "orgs.fbasedataid.id".
        MainEntityType entityType = HRStringUtils.isEmpty(entityNum) ? null : EntityMetadataCache.getDataEntityType(entityNum);
        if (entityType != null && entityType.getAllFields().get(propKey) instanceof MulBasedataProp) {
            return propKey + ".fbasedataid.id";
        }
        return propKey + ".id";
    }

    protected boolean isNotSupportFilterProperty(String qfilterPropKey) {
        return HRStringUtils.isEmpty(qfilterPropKey);
    }

    /** The field must hold a value. */
    protected QFilter buildNotNullQfilter(String qfilterPropKey, String propType) {
        // On "long" fields 0 counts as empty; on other fields "" does.
        QFilter filter = new QFilter(qfilterPropKey, "is not null", null);
        if ("long".equals(propType)) {
            return filter.and(new QFilter(qfilterPropKey, "!=", 0L));
        }
        return filter.and(new QFilter(qfilterPropKey, "!=", ""));
    }
}
