// Stand-in for the host platform (kd.bos): the event an op plug-in gets when the operation's transaction is rolled back.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class RollbackOperationArgs extends OperationEventArgs {

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, dataEntities, validExtDataEntities);
    }
}
