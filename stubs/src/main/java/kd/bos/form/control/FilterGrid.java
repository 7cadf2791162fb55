// Stand-in for the host platform (kd.bos): a filter grid holding a filter condition (kept in the field named by its metadata "field", if any).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {

    /** What the user has entered in the grid. */
    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            if (condition == null) {
                String field = boundField();
                Object json = field == null || getModel() == null ? null : getModel().getValue(field);
                condition = json == null || String.valueOf(json).isEmpty() ? new FilterCondition()
                        : JSON.parseObject(String.valueOf(json), FilterCondition.class);
            }
            return condition;
        }
    }

    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private FilterCondition condition;

    private String boundField() {
        Map<String, Object> cm = view instanceof FormView ? ((FormView) view).getControlMeta(key) : null;
        return cm == null || cm.get("field") == null ? null : String.valueOf(cm.get("field"));
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    /** Shows this condition (and writes it to the bound field). */
    public void SetValue(FilterCondition filterCondition) {
        this.condition = filterCondition;
        String field = boundField();
        if (field != null && getModel() != null) {
            getModel().setValue(field, JSON.toJSONString(filterCondition));
        }
        properties.put("condition", JSON.toJSONString(filterCondition));
    }
}
