// Stand-in for the host platform (kd.bos): a field a search box looks in.
package kd.bos.form.control;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class SearchItem implements Serializable {
    private String fieldName;
    private LocaleString fieldCaption;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getFieldCaption() {
        return fieldCaption;
    }

    public void setFieldCaption(LocaleString fieldCaption) {
        this.fieldCaption = fieldCaption;
    }
}
