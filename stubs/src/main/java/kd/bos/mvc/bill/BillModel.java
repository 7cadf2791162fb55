// Stand-in for the host platform (kd.bos): the data model of every form the launcher opens.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    public BillModel(MainEntityType entityType) {
        super(entityType);
    }
}
