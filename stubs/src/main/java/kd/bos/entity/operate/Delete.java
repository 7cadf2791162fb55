// Stand-in for the host platform (kd.bos): a form's delete operation (the kind of the entity's operation).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, view, option);
    }
}
