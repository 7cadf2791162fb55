// Stand-in for the host platform (kd.bos): the series of a pie chart (named values).
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieSeries {
    private final Chart chart;
    private final String name;

    PieSeries(Chart chart, String name) {
        this.chart = chart;
        this.name = name;
        chart.putSeries(name, new LinkedHashMap<>());
    }

    public String getName() {
        return name;
    }

    public void setData(ItemValue[] data) {
        Map<String, Number> values = new LinkedHashMap<>();
        for (ItemValue item : data) {
            values.put(item.getName(), item.getValue());
        }
        chart.putSeries(name, values);
    }
}
