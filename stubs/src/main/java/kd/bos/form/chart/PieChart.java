// Stand-in for the host platform (kd.bos): a pie chart control (pie series of named values).
package kd.bos.form.chart;

public class PieChart extends Chart {

    public PieSeries createPieSeries(String name) {
        return new PieSeries(this, name);
    }
}
