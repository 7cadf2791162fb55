// Stand-in for the host platform (kd.bos): a line series of a point-line chart.
package kd.bos.form.chart;

import java.util.Arrays;

public class LineSeries {
    private final Chart chart;
    private final String name;
    private Number[] data = new Number[0];

    LineSeries(Chart chart, String name) {
        this.chart = chart;
        this.name = name;
        chart.putSeries(name, Arrays.asList(data));
    }

    public String getName() {
        return name;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
        chart.putSeries(name, Arrays.asList(data));
    }
}
