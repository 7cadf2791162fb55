package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;

/**
 * E-contract helpers over the business entities' metadata.
 */
public class EContractServiceHelper {

    private EContractServiceHelper() {
    }

    /**
     * The display mask of a date or time field of the entity, as the entity's designer metadata
     * sets it (e.g. "yyyy年MM月dd日", "HH:mm"); null when none is set or the field is not a date or time.
     */
    public static String getTimeMask(String entityNumber, String field) {
        // An entity without runtime metadata has no mask.
        EntityMetadata metadata = KeywordMappingServiceHelper.getRuntimeMetaData(entityNumber);
        if (metadata == null) {
            return null;
        }
        // field must not be null, since equals is called on it.
        for (EntityItem<?> item : metadata.getItems()) {
            if (!field.equals(item.getKey())) {
                // An item with the key but of another type is passed over and the search goes on.
                continue;
            }
            if (item instanceof DateTimeField) {
                return ((DateTimeField) item).getMask();
            }
            if (item instanceof TimeField) {
                return ((TimeField) item).getMask();
            }
        }
        return null;
    }
}
