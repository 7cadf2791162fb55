// Stand-in for the host platform (kd.bos): an axis of a chart; its categories are kept in the chart.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class Axis {
    private final Chart chart;
    private final String key;
    private final String name;
    private final AxisType type;

    Axis(Chart chart, String key, String name, AxisType type) {
        this.chart = chart;
        this.key = key;
        this.name = name;
        this.type = type;
        chart.getProperties().put(key, name);
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public void setCategorys(List<String> categorys) {
        chart.getProperties().put(key, name + " " + new ArrayList<>(categorys));
    }
}
