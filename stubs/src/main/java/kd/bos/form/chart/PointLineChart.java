// Stand-in for the host platform (kd.bos): a point-line chart control.
package kd.bos.form.chart;

import kd.bos.form.control.Control;

public class PointLineChart extends Control {
}
