// Stand-in for the host platform (kd.bos): the context form rules run in.
package kd.bos.form.rule;

import kd.bos.form.IFormView;

public class FormRuleExecuteContext {
    private final IFormView view;

    public FormRuleExecuteContext(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
