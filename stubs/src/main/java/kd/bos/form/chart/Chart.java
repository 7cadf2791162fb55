// Stand-in for the host platform (kd.bos): a chart control; its axes and series are kept as the
// control's state (properties), which a run prints.
package kd.bos.form.chart;

import kd.bos.form.control.Control;

public abstract class Chart extends Control {

    /** Removes the axes and series drawn so far. */
    public void clearData() {
        properties.clear();
    }

    /** Sends the chart to the client: nothing to do here, its state is already kept. */
    public void refresh() {
    }

    void putSeries(String name, Object data) {
        properties.put("series " + name, data);
    }
}
