/*
 * Holds one shared HRBaseServiceHelper per label-centre entity, so callers reach label scene,
 * strategy, label, group and value data through the same instances.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/**
 * Shared data helpers of the label centre's entities.
 */
public interface LblHelperConstants {

    /**
     * Interface fields are implicitly public static final, so each helper is built once and shared
     * by every user of the interface.
     */
    HRBaseServiceHelper lblSceneServiceHelper = new HRBaseServiceHelper(LabelConstants.PAGE_TAG_LABEL_SCENE);

    /** label policies are the label strategies (hrcs_lblstrategy) */
    HRBaseServiceHelper lblPolicyServiceHelper = new HRBaseServiceHelper(LabelConstants.PAGE_TAG_LABEL_STRATEGY);

    HRBaseServiceHelper labelServiceHelper = new HRBaseServiceHelper(LabelConstants.PAGE_TAG_LABEL);

    HRBaseServiceHelper labelGroupServiceHelper = new HRBaseServiceHelper(LabelConstants.PAGE_TAG_LABEL_GROUP);

    HRBaseServiceHelper labelValueServiceHelper = new HRBaseServiceHelper(LabelConstants.PAGE_TAG_LABEL_VALUE);
}
