// Stand-in for the host platform (kd.bos): the event an op plug-in gets after the operation's transaction.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs extends OperationEventArgs {

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, dataEntities, validExtDataEntities);
    }
}
