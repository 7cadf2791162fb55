package kd.hr.hrcs.bussiness.service.perm.check.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Tells dynamic forms and reports (entities without a table of their own) from stored entities.
 */
public class DynamicFormHelper {

    private DynamicFormHelper() {
    }

    /** Whether the entity is a dynamic form or a report, i.e. has no table of its own. */
    public static boolean isDynamicFormOrReport(String entityNum) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        return type == null || type.getAlias() == null || type.getAlias().isEmpty();
    }
}
