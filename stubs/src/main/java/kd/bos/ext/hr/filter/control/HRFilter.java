// Stand-in for the host platform (kd.bos): the HR rule-condition filter control. Its value is the
// condition JSON (RuleConditionInfo); updateControlData hands the parameters and value to the client.
package kd.bos.ext.hr.filter.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class HRFilter extends Control {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        properties.put("value", value);
    }

    public void updateControlData(Map<String, Object> data) {
        properties.put("data", data);
    }
}
