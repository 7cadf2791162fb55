/*
 * Fills form chart controls: pie charts are found on the view by control key, and point-line
 * charts are passed in. Each draw clears the chart, builds its series and refreshes last. The line
 * charts share createAxes and byMonth, which lay counts over twelve fixed month categories "01" to
 * "12" and show missing months as 0.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;

/**
 * Draws the e-contract charts: site usage (pie: used and remaining sites; line: sites used per
 * month) and sign records (pie: records per sign type and status; line: records per sign type and
 * month).
 */
public class EcontractChartService {

    private static final String SITE_USAGE_PIE_CHART = "siteusagepiechart";

    private static final String SIGN_RECORD_PIE_CHART = "signrecordpiechart";

    /**
     * Built once at class load. Its order sets both the x-axis categories and the data index in
     * byMonth, keeping the two aligned.
     */
    private static final List<String> MONTHS = months();

    private EcontractChartService() {
    }

    public static void drawSiteUsagePieChart(IFormView view, Map<String, Object> siteMap) {
        PieChart chart = view.getControl(SITE_USAGE_PIE_CHART);
        chart.clearData();
        PieSeries series = chart.createPieSeries("site");
        // toInt turns missing site counts into 0. For example, usedSite 30 and remainSite 70 give
        // a 30/70 pie.
        series.setData(new ItemValue[]{new ItemValue("used", toInt(siteMap.get("usedSite"))),
            new ItemValue("remain", toInt(siteMap.get("remainSite")))});
        chart.refresh();
    }

    /**
     * signRecordMap: sign type -> sign status -> number of records.
     */
    public static void drawSignRecordPieChart(IFormView view, Map<String, Map<String, Integer>> signRecordMap) {
        PieChart chart = view.getControl(SIGN_RECORD_PIE_CHART);
        chart.clearData();
        for (Map.Entry<String, Map<String, Integer>> signType : signRecordMap.entrySet()) {
            // One pie series per sign type, named after it.
            PieSeries series = chart.createPieSeries(signType.getKey());
            List<ItemValue> items = new ArrayList<>();
            // TreeSet sorts the statuses, so slices come in a fixed order whatever the map's own
            // order.
            for (String status : new TreeSet<>(signType.getValue().keySet())) {
                items.add(new ItemValue(status, signType.getValue().get(status)));
            }
            series.setData(items.toArray(new ItemValue[0]));
        }
        chart.refresh();
    }

    /**
     * siteUsageMap: month ("01".."12") -> sites used.
     */
    public static void drawSiteUsagePointLineChart(PointLineChart chart, Map<String, Integer> siteUsageMap) {
        chart.clearData();
        createAxes(chart);
        chart.createSeries("site").setData(byMonth(siteUsageMap));
        chart.refresh();
    }

    /**
     * signTypeMap: sign type -> month ("01".."12") -> number of records.
     */
    public static void drawSignRecordPointLineChart(PointLineChart chart, Map<String, Map<String, Integer>> signTypeMap) {
        chart.clearData();
        createAxes(chart);
        for (Map.Entry<String, Map<String, Integer>> signType : signTypeMap.entrySet()) {
            chart.createSeries(signType.getKey()).setData(byMonth(signType.getValue()));
        }
        chart.refresh();
    }

    private static void createAxes(PointLineChart chart) {
        Axis xAxis = chart.createXAxis("month", AxisType.category);
        xAxis.setCategorys(MONTHS);
        chart.createYAxis("count", AxisType.value);
    }

    /**
     * Only the keys "01" to "12" are read, so a key such as "1" is dropped. For example, {"03": 4}
     * gives 0, 0, 4, then nine more zeros.
     */
    private static Number[] byMonth(Map<String, Integer> countByMonth) {
        Number[] data = new Number[MONTHS.size()];
        for (int i = 0; i < data.length; i++) {
            Integer count = countByMonth.get(MONTHS.get(i));
            data[i] = count == null ? 0 : count;
        }
        return data;
    }

    private static int toInt(Object value) {
        // Parses the value's text, so "12" and 12 both give 12, while text such as "12.5" throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    private static List<String> months() {
        List<String> months = new ArrayList<>(12);
        for (int m = 1; m <= 12; m++) {
            // Single-digit months get a leading zero, so input maps must use the two-digit form.
            months.add(m < 10 ? "0" + m : String.valueOf(m));
        }
        return months;
    }
}
