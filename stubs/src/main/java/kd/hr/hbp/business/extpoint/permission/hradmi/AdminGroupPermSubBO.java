// Stand-in for the HR base platform (kd.hr.hbp): what the administrator-group permission screen
// hands its save extensions: its data model and view.
package kd.hr.hbp.business.extpoint.permission.hradmi;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class AdminGroupPermSubBO {
    private final IDataModel model;
    private final IFormView view;

    public AdminGroupPermSubBO(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getView() {
        return view;
    }
}
