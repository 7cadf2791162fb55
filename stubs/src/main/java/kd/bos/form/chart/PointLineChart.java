// Stand-in for the host platform (kd.bos): a point-line chart control (axes and line series).
package kd.bos.form.chart;

public class PointLineChart extends Chart {

    public Axis createXAxis(String name, AxisType type) {
        return new Axis(this, "xAxis", name, type);
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis(this, "yAxis", name, type);
    }

    public LineSeries createSeries(String name) {
        return new LineSeries(this, name);
    }
}
