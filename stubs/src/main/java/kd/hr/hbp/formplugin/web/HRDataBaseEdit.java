// Stand-in for the HR base platform (kd.hr.hbp): base class of HR base-data edit plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class HRDataBaseEdit extends AbstractBasePlugIn {
    /** The model's value of a field. */
    protected Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    /** The model's value of a field as text (null stays null). */
    protected String getModelValStr(String key) {
        Object v = getModel().getValue(key);
        return v == null ? null : String.valueOf(v);
    }

    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** Empties the fields. */
    protected void setModelNullVal(String... keys) {
        for (String k : keys) {
            getModel().setValue(k, null);
        }
    }
}
