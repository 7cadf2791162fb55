// Stand-in for the HR base platform (kd.hr.hbp): common history-model queries; the template an
// entity inherits comes from the history-model controller (the entity's metadata "hisTpl").
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;

public class HisCommonService {

    private static final HisCommonService INSTANCE = new HisCommonService();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    public String entityInhRelation(String entityNumber) {
        return HisModelController.getInstance().entityInhRelation(entityNumber);
    }
}
