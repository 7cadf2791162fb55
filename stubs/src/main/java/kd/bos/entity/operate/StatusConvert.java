// Stand-in for the host platform (kd.bos): a form's enable or disable operation (the kind of the entity's operation).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
    public StatusConvert(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, view, option);
    }
}
