// Stand-in for the host platform (kd.bos): the kind of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
