// Stand-in for the host platform (kd.bos): an operation run from a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, view, option);
    }

    /** The operation of its kind: the type of the entity's operation (its metadata), else its key. */
    public static FormOperate create(String operateKey, String opType, IFormView view, OperateOption option) {
        switch (opType == null ? operateKey : opType) {
            case "save":
                return new kd.bos.entity.operate.Save(operateKey, view, option);
            case "delete":
                return new kd.bos.entity.operate.Delete(operateKey, view, option);
            case "enable":
            case "disable":
                return new kd.bos.entity.operate.StatusConvert(operateKey, view, option);
            default:
                return new FormOperate(operateKey, view, option);
        }
    }
}
