/*
 * Bundles result rows with the ids of the users who receive them and with rows grouped under
 * String keys. The class has only accessors, and each field is null until set.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class WarnUserDataBo {
    private List<Row> bodyList;

    private List<Long> receiverUserIds;

    /**
     * Package-private, so classes in this package can reach it without the accessors.
     */
    Map<String,List<Row>> bodyListGroupMap;

    public List<Row> getBodyList() {
        return bodyList;
    }

    public void setBodyList(List<Row> bodyList) {
        this.bodyList = bodyList;
    }

    public List<Long> getReceiverUserIds() {
        return receiverUserIds;
    }

    public void setReceiverUserIds(List<Long> receiverUserIds) {
        this.receiverUserIds = receiverUserIds;
    }

    public Map<String, List<Row>> getBodyListGroupMap() {
        return bodyListGroupMap;
    }

    public void setBodyListGroupMap(Map<String, List<Row>> bodyListGroupMap) {
        this.bodyListGroupMap = bodyListGroupMap;
    }
}
