package kd.hr.hrcs.common.constants.perm;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers of the permission screens.
 */
public class PermFormCommonUtil {

    private PermFormCommonUtil() {
    }

    /**
     * Sets the model's data-changed flag; with keepWhenChanged a model already marked changed is
     * left as it is.
     */
    public static void setDataChanged(IDataModel model, boolean dataChanged, boolean keepWhenChanged) {
        if (model == null || keepWhenChanged && model.getDataChanged()) {
            return;
        }
        model.setDataChanged(dataChanged);
    }
}
