/*
 * Builds the e-contract dashboard: a license pie chart, a monthly license usage line chart, a sign
 * record pie chart and a monthly sign record line chart. On new data and on the refresh toolbar
 * item, drawChart fetches the license detail and all sign records once and hands the same data to
 * every chart. Later changes to the year or status combos redraw only the affected line chart; a
 * null data argument tells the refresh methods to query again. The warnconfig item opens a modal
 * config form only after a permission check, and its close callback shows a success notice when
 * that form returns "success".
 */
package kd.hr.hrcs.formplugin.web.econtract;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hrcs.bussiness.service.econtract.ChargeLicGrpServiceHelper;
import kd.hr.hrcs.bussiness.service.econtract.ChargeSiteService;
import kd.hr.hrcs.bussiness.service.econtract.EContractService;
import kd.hr.hrcs.bussiness.service.econtract.EcontractChartService;

/**
 * 电子合同可视化页面插件
 */

public class EContractSignChartPlugin extends AbstractFormPlugin {

    /**
     * 修改显示页面
     */
    private static final String WARN_CONFIG_PAGE = "hrcs_warnconfig";
    /**
     * 标识哪个视图进行修改权限控制
     */
    private static String HRCS_SIGNCHART = "hrcs_signchart";
    /**
     * 修改权限id
     */
    private static String MODIFY_PERMITEM_ID = "2RG79HZUS86E";

    /**
     * 签署状态，-1，全量
     */
    private static final String DEFAULT_SIGN_STATUS = "-1";

    /**
     * Keys of the license year combo, the config close-callback action, and the sign record year
     * and status combos; propertyChanged switches on the three combo keys.
     */
    private static final String LICENSE_COMBOFIELD = "license_combofield";
    private static final String EDIT_CONFIG = "edit_config";
    private static final String SIGN_COMBOFIELD_YEAR = "sign_combofield_year";
    private static final String SIGN_COMBOFIELD_STATUS = "sign_combofield_status";

    private static final Log LOGGER = LogFactory.getLog(EContractSignChartPlugin.class);
    /**
     * Formats a date as its two-digit month, e.g. a createtime in March becomes "03", which is the
     * month key of the sign record line chart.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("MM");

    /**
     * 创建完数据，绘制图表
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Charts and combo values are set on the model first, then updateView pushes them to the
        // client in one pass.
        drawChart();
        this.getView().updateView();
    }

    /**
     * 注册按钮事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from the "toolbarap" toolbar reach itemClick only because of this
        // registration.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 单击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("warnconfig".equals(itemKey)) {
            // 校验权限
            long userId = RequestContext.get().getCurrUserId();
            // The check is for app "hrcs", entity hrcs_signchart and the modify permission item;
            // without the permission the click only writes the log line and opens nothing.
            boolean configWarningPermission = PermissionServiceHelper.checkPermission(userId,
                "hrcs", HRCS_SIGNCHART, MODIFY_PERMITEM_ID);
            LOGGER.info("EContractSignChartPlugin config warning permission={}, userId={}.",
                configWarningPermission,
                userId);

            // 有权限时打开配置页面
            if (configWarningPermission) {
                this.showDesignerForm();
            }
        } else if ("barrefresh".equals(itemKey)) {
            // Refresh reruns the full fetch and redraw, which also resets both year combos to the
            // current year.
            this.drawChart();
            this.getView().updateView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String eventName = event.getProperty().getName();

        // Only the line chart tied to the changed combo is redrawn; the pie charts keep their data
        // until a refresh.
        switch (eventName) {
            case LICENSE_COMBOFIELD:
                String year = (String) this.getView().getModel().getValue(LICENSE_COMBOFIELD);
                // Passing null makes the refresh fetch license data again through
                // ChargeSiteService instead of reusing drawChart's map.
                refreshSiteUsagePointLineChart(year, null);
                break;
            case SIGN_COMBOFIELD_YEAR:
                String signYear = (String) this.getView().getModel().getValue(SIGN_COMBOFIELD_YEAR);
                String signStatus = (String) this.getView().getModel().getValue(SIGN_COMBOFIELD_STATUS);
                // Both combos are read because the chart depends on the pair, and a null record
                // array triggers a new query with that year and status.
                refreshSignRecordPointLineChart(signYear, signStatus, null);
                break;
            case SIGN_COMBOFIELD_STATUS:
                String signYear1 = (String) this.getView().getModel().getValue(SIGN_COMBOFIELD_YEAR);
                String signStatus1 = (String) this.getView().getModel().getValue(SIGN_COMBOFIELD_STATUS);
                refreshSignRecordPointLineChart(signYear1, signStatus1, null);
                break;
            default:
                break;
        }
    }

    /**
     * 显示配置页面
     */
    private void showDesignerForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(WARN_CONFIG_PAGE);
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The EDIT_CONFIG action key is what closedCallBack matches to recognise this form
        // closing.
        parameter.setCloseCallBack(new CloseCallBack(this, EDIT_CONFIG));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the key given to the CloseCallBack in showDesignerForm.
        String actionId = closedCallBackEvent.getActionId();

        // 配置保存成功时提示
        if (EDIT_CONFIG.equals(actionId)
            && "success".equals(closedCallBackEvent.getReturnData())) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "EContractWarnConfigPlugin_0",
                    "hrmp-hrcs-formplugin", new Object[0])
            );
        }
    }

    /**
     * 刷新，绘制图形
     */
    private void drawChart() {
        // A map without "totalSite" is treated as a failed license service call; the error notice
        // is shown but drawing still continues with whatever map came back.
        Map<String, Object> siteMap = ChargeLicGrpServiceHelper.refreshLicGrpDetail();
        // The current year is the default selection for both year combos and the year both line
        // charts start on.
        String year = String.valueOf(LocalDate.now().getYear());
        if (!siteMap.containsKey("totalSite")) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("访问许可服务失败，请查看网络环境是否通畅，" +
                                    "或联系运维人员进行网络环境依赖检查，参见社区帮助文档《电子合同整体流程说明》",
                            "EContractSignChartPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        }

        // 设置年份下拉框选项
        setComboEditItems(siteMap, year);

        // 授权人数图表，获取数据
        EcontractChartService.drawSiteUsagePieChart(this.getView(), siteMap);
        // 授权使用情况，年度维度数据
        refreshSiteUsagePointLineChart(year, siteMap);


        // 签署记录，获取数据
        EContractService eContractService = new EContractService();
        // Loaded with a null year and the "-1" status so the pie chart covers all records; the
        // same array is reused below to avoid a second query.
        DynamicObject[] signRecodeInfos = eContractService.querySignRecodeInfo(null, DEFAULT_SIGN_STATUS);
        // Counts records per sign type, then per sign status, with a null sign type grouped as "".
        // For example, two type "1" records with status "2" and one with status "3" give {"1":
        // {"2": 2, "3": 1}}.
        Map<String, Map<String, Integer>> signRecordMap = Arrays.stream(signRecodeInfos)
                .collect(Collectors.groupingBy(dyObj -> {
                            String signType = dyObj.getString("econtemplateid.signtype");
                            return signType == null ? "" : signType;
                        },
                        // 按查询后的签署状态，分组后统计
                        Collectors.groupingBy(
                                dyObj -> dyObj.getString("signstatus"),
                                Collectors.reducing(0, e -> 1, Integer::sum))));
        // 签署记录，饼图绘制
        EcontractChartService.drawSignRecordPieChart(this.getView(), signRecordMap);
        // 签署记录，年度签署人数
        refreshSignRecordPointLineChart(year, DEFAULT_SIGN_STATUS, signRecodeInfos);
    }

    /**
     * The year options come from the license usage data, and the same item list is given to both
     * year combos. The sign year combo is null-checked before use, the license combo is not.
     */
    private void setComboEditItems(Map<String, Object> siteMap, String year) {

        List<String> yearList = getYearList(siteMap, year);
        List<ComboItem> yearcomboItems = yearList.stream()
                .map(yearStr -> new ComboItem(new LocaleString(yearStr), yearStr))
                .collect(Collectors.toList());

        ComboEdit licenseComboEdit = this.getControl(LICENSE_COMBOFIELD);
        licenseComboEdit.setComboItems(yearcomboItems);

        this.getView().getModel().setValue(LICENSE_COMBOFIELD, year);

        ComboEdit signComboEdit = this.getControl(SIGN_COMBOFIELD_YEAR);
        if (null != signComboEdit) {
            signComboEdit.setComboItems(yearcomboItems);
            this.getView().getModel().setValue(SIGN_COMBOFIELD_YEAR, year);
        }
    }

    /**
     * When siteMap is null, as on a combo change, the detail is fetched from ChargeSiteService
     * rather than from ChargeLicGrpServiceHelper used by drawChart.
     */
    private void refreshSiteUsagePointLineChart(String year, Map<String, Object> siteMap) {
        if (siteMap == null) {
            siteMap = ChargeSiteService.getSiteDetail();
        }
        PointLineChart siteUsagePLChart = this.getControl("siteusageplchart");
        Map<String, Integer> siteUsageMap = getSiteUsageDataByMonth(siteMap, year);
        EcontractChartService.drawSiteUsagePointLineChart(siteUsagePLChart, siteUsageMap);
    }

    /**
     * A null record array means the caller holds no data, so records are queried for the given
     * year and status; a passed array is used as is.
     */
    private void refreshSignRecordPointLineChart(String year, String signStatus, DynamicObject[] signRecodeInfos) {
        if (signRecodeInfos == null) {
            EContractService eContractService = new EContractService();
            signRecodeInfos = eContractService.querySignRecodeInfo(year, signStatus);
        }

        Map<String, Map<String, Integer>> signTypeMap = getSignRecordPointLineChartMap(year, signRecodeInfos, signStatus);
        PointLineChart signRecordPLChart = this.getControl("signrecordplchart");
        EcontractChartService.drawSignRecordPointLineChart(signRecordPLChart, signTypeMap);
    }

    /**
     * Keeps records whose status matches, or all when the status is "-1", that have a createtime,
     * and whose createtime year in the system zone equals year. Survivors are counted per sign
     * type and two-digit month; e.g. a type "1" record created 15 March 2024 with year "2024" adds
     * 1 to {"1": {"03": n}}.
     */
    private Map<String, Map<String, Integer>> getSignRecordPointLineChartMap(String year, DynamicObject[] signRecodeInfos,
                                                                             String signStatus) {
        return Arrays.stream(signRecodeInfos)
                .filter(dyObj -> {
                            boolean signStatusMatch = DEFAULT_SIGN_STATUS.equals(signStatus) ? true :
                                    signStatus.equals(dyObj.getString("signstatus"));

                            if (!signStatusMatch) {
                                return false;
                            }

                            Date createTime = dyObj.getDate("createtime");
                            if (createTime == null) {
                                return false;
                            }

                            // The year is taken in the server's default time zone, so a record
                            // near midnight on New Year may fall into the neighbouring year.
                            String empYear = String.valueOf(LocalDateTime.ofInstant(
                                            createTime.toInstant(),
                                            ZoneId.systemDefault())
                                    .getYear());
                            if (!year.equals(empYear)) {
                                return false;
                            }
                            return true;
                        }
                )
                .collect(Collectors.groupingBy(dyObj -> {
                            String signType = dyObj.getString("econtemplateid.signtype");
                            return signType == null ? "" : signType;
                        },
                        // 按创建月份分组后统计
                        Collectors.groupingBy(
                                dyObj -> {
                                    Date createTime = dyObj.getDate("createtime");
                                    if (createTime != null) {
                                        String monthVal = LocalDateTime.ofInstant(
                                                        createTime.toInstant(),
                                                        ZoneId.systemDefault())
                                                .format(DATE_TIME_FORMATTER);
                                        return monthVal;
                                    }
                                    return "";
                                },
                                Collectors.reducing(0, e -> 1, Integer::sum))));
    }


    /**
     * Sums reduceCount per month over subtotal entries whose reduceDate starts with year, keyed by
     * the text between the first and second hyphen. For "2024-05-10" with count 3 and "2024-05-20"
     * with count 2 and year "2024", the result is {"05": 5}; without subtotal info the map is
     * empty.
     */
    private Map<String, Integer> getSiteUsageDataByMonth(Map<String, Object> siteMap, String year) {
        Map<String, Integer> siteUsageMap = new HashMap<>(1);
        Object subSiteObj = siteMap.get("siteSubTotalInfos");
        if (subSiteObj != null) {
            List<Map<String, Object>> subSiteList = (List) subSiteObj;
            // Each entry must carry a non-null reduceDate containing a hyphen and a reduceCount
            // that parses as an int.
            siteUsageMap = subSiteList.stream()
                    .filter(
                            map -> map.get("reduceDate").toString().startsWith(year)
                    )
                    .collect(
                            Collectors.groupingBy(
                                    subObj -> subObj.get("reduceDate").toString().split("-")[1],
                                    Collectors.summingInt(
                                            subObj -> Integer.parseInt(subObj.get("reduceCount").toString())
                                    )
                            )
                    );
        }
        return siteUsageMap;
    }

    /**
     * Takes the part of each reduceDate before the first hyphen, removes duplicates and sorts the
     * strings ascending.
     */
    private List<String> getYearList(Map<String, Object> siteMap, String year) {
        Object subSiteObj = siteMap.get("siteSubTotalInfos");
        if (subSiteObj == null) {
            // Without subtotal info the only option is the current year.
            return Collections.singletonList(year);
        }

        List<Map<String, Object>> subSiteList = (List) subSiteObj;
        List<String> yearList = subSiteList.stream()
                .map(subObj -> subObj.get("reduceDate").toString().split("-")[0])
                .distinct()
                .sorted()
                .collect(Collectors.toList());

        if (!yearList.contains(year)) {
            // The current year goes first when absent, e.g. ["2022", "2023"] with year "2024"
            // becomes ["2024", "2022", "2023"], so the default selection always exists in the
            // options.
            yearList.add(0, year);
        }

        return yearList;
    }
}
