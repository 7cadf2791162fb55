/*
 * Drives the step-by-step flow of the object template form by sending request maps to the canvas
 * custom control, finding the tab before the current one, and switching step buttons on or off for
 * each tab. Every method uses the view it inherits from WarnObjTplCommonProcessor. The two send
 * methods only push data to the control and return nothing, so any reply reaches the plugin
 * through a separate control event.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 管理对象模板 表单处理器：向导步骤（页签、按钮）以及与画布自定义控件之间的通知。
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplFormProcessor extends WarnObjTplCommonProcessor {

    public WarnObjTplFormProcessor(HRDataBaseEdit basePlugin) {
        super(basePlugin);
    }

    /**
     * 通知自定义组件返回全部数据（实体、字段、计算字段），由 getAllData 事件带回。
     *
     * @param operationKey 触发的操作：nextstep、previewdata、save
     * @param nextTab 下一步页签
     */
    public void sendFlagForGetAllData(String operationKey, String nextTab) {
        CustomControl customControl = (CustomControl) getView().getControl(CUSTOM_CONTROL);
        // Defaults apply unless an override below replaces them: operate is nextStep and time is a
        // Date.
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(4);
        dataMap.put("method", "getAllData");
        dataMap.put("operate", "nextStep");
        dataMap.put("time", new Date());
        // operationKey is checked before nextTab, so previewdata and save take priority. For
        // example, "save" with nextTab "filterdata" gives operate save and keeps the Date time,
        // while "nextstep" with nextTab "filterdata" gives operate nextStep with time in epoch
        // milliseconds.
        if (HRStringUtils.equals(operationKey, "previewdata")) {
            dataMap.put("operate", "dataPreview");
            dataMap.put("time", System.currentTimeMillis());
        } else if (HRStringUtils.equals(operationKey, "save")) {
            dataMap.put("operate", "save");
        } else if (HRStringUtils.equals(nextTab, "filterdata")) {
            dataMap.put("time", System.currentTimeMillis());
        }
        customControl.setData(dataMap);
    }

    /**
     * 通知自定义组件跳到第2步（定义字段）
     */
    public void sendFlagForToStep2() {
        CustomControl customControl = (CustomControl) getView().getControl(CUSTOM_CONTROL);
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(2);
        dataMap.put("method", "toStep2");
        // A new random UUID on each call makes every toStep2 payload differ from the previous one.
        dataMap.put("uuid", UUID.randomUUID());
        customControl.setData(dataMap);
    }

    /**
     * 获取上一步标签页；当前为第一个页签时返回 null
     */
    public String getLastTab(Tab tab) {
        // Walks the tabs in order and remembers the previous key. It returns null for the first
        // tab. If the current key matches no item, it returns the last item's key, or null when
        // there are no items.
        String currentTab = tab.getCurrentTab();
        List<Control> items = tab.getItems();
        String lastTab = null;
        for (Control item : items) {
            if (HRStringUtils.equals(currentTab, item.getKey())) {
                return lastTab;
            }
            lastTab = item.getKey();
        }
        return lastTab;
    }

    /**
     * 根据标签页设置按钮是否可见
     */
    public void setVisibleForBtn(String tab, IFormView view) {
        // A tab key other than these three leaves every button's visibility unchanged.
        if (HRStringUtils.equals(tab, "defineobj")) {
            view.setVisible(Boolean.TRUE, "nextstepbtn");
            view.setVisible(Boolean.FALSE, "laststepbtn", "previewbtn", "bar_save");
        } else if (HRStringUtils.equals(tab, "definefield")) {
            view.setVisible(Boolean.TRUE, "laststepbtn", "nextstepbtn", "previewbtn");
            view.setVisible(Boolean.FALSE, "bar_save");
        } else if (HRStringUtils.equals(tab, "filterdata")) {
            view.setVisible(Boolean.TRUE, "laststepbtn", "bar_save");
            view.setVisible(Boolean.FALSE, "previewbtn", "nextstepbtn");
        }
    }
}
