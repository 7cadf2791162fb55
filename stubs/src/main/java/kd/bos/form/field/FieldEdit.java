// Stand-in for the host platform (kd.bos): the editor of a field of the form's entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.Tips;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;

public class FieldEdit extends Control implements TipsSupport {
    protected boolean mustInput;
    protected final List<Tips> tips = new ArrayList<>();
    private String caption;

    public String getFieldKey() {
        return key;
    }

    public String getOperateKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(key);
    }

    public LocaleString getDisplayName() {
        IDataEntityProperty p = getProperty();
        return new LocaleString(caption != null ? caption : p != null && p.getDisplayName() != null ? p.getDisplayName().getLocaleValue() : key);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption == null ? null : caption.getLocaleValue();
        properties.put("caption", this.caption);
    }

    @Override
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        properties.put("mustInput", mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    @Override
    public void addTips(Tips t) {
        tips.add(t);
        properties.put("tips", tips);
    }
}
