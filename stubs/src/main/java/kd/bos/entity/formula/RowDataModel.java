// Stand-in for the host platform (kd.bos): the formula engine's view of one entry of a form's model.
package kd.bos.entity.formula;

import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {
    private final String entryKey;
    private final IDataModel model;

    public RowDataModel(String entryKey, IDataModel model) {
        this.entryKey = entryKey;
        this.model = model;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public IDataModel getModel() {
        return model;
    }
}
