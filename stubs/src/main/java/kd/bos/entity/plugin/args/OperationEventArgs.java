// Stand-in for the host platform (kd.bos): what every operation event an op plug-in gets carries.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationEventArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;
    private final List<ExtendedDataEntity> validExtDataEntities;
    private boolean cancel;
    private String cancelMessage;

    public OperationEventArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
        this.validExtDataEntities = validExtDataEntities == null ? new ArrayList<>() : validExtDataEntities;
    }

    public String getOperationKey() { return operationKey; }

    public DynamicObject[] getDataEntities() { return dataEntities; }

    public void setDataEntities(DynamicObject[] dataEntities) { this.dataEntities = dataEntities; }

    public List<ExtendedDataEntity> getValidExtDataEntities() { return validExtDataEntities; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public String getCancelMessage() { return cancelMessage; }

    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
