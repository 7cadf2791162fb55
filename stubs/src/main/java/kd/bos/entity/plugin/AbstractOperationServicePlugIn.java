// Stand-in for the host platform (kd.bos): base of an entity operation's plug-ins; the host calls the
// events in order (see kd.bos.host.Operations).
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    private OperateOption option = OperateOption.create();
    private OperationResult operationResult;
    private String operateKey;

    /** Called by the host before the events. */
    public void initialize(MainEntityType entityType, String operateKey, OperateOption option, OperationResult result) {
        this.billEntityType = entityType;
        this.operateKey = operateKey;
        this.option = option;
        this.operationResult = result;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) { }

    public void onAddValidators(AddValidatorsEventArgs e) { }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) { }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) { }

    public void endOperationTransaction(EndOperationTransactionArgs e) { }

    public void rollbackOperation(RollbackOperationArgs e) { }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) { }

    public OperateOption getOption() { return option; }

    public OperationResult getOperationResult() { return operationResult; }

    public String getOperateKey() { return operateKey; }

    public MainEntityType getBillEntityType() { return billEntityType; }
}
