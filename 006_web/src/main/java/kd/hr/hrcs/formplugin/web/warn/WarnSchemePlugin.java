/*
 * Sets the organisation for a warning-scheme form and keeps organisation rows out of its
 * data-range filter grid "common_filter" while the user edits it. Before binding, the org field
 * gets the user's main org, a fixed value for certain user or record ids, or the org of a stored
 * bos_warnschedule record with the same id. After binding, org.name and org.number filter rows are
 * cached in the page cache under "filter" and removed from the grid. On save or run they are put
 * back before the click is handled, and on click or close the form's org is written to the
 * bos_warnschedule record with the same number. F7 lookups in the grid get a permission filter
 * from the HR data-permission service.
 */
package kd.hr.hrcs.formplugin.web.warn;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;

/**
 * 预警方案表单插件
 *
 * 处理组织字段，以及数据范围中的组织过滤条件
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSchemePlugin extends HRBaseDataCommonEdit implements BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getControl("common_filter");
        // Registering this plugin makes beforeF7Select run for every F7 field picked inside the
        // filter grid.
        filterGrid.addBeforeF7SelectListener(this);
        // Needed so that beforeItemClick and itemClick receive the save and run buttons from this
        // toolbar.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 设置页面组织
     *
     * 按当前用户或数据ID指定组织，已存在的预警计划则使用其组织
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long userId = UserServiceHelper.getCurrentUserId();
        // The user's main org is only the default; the checks below can replace it.
        long orgId = UserServiceHelper.getUserMainOrgId(userId);

        // The branches are tested in order, so a match on the first pair stops the second pair
        // from being checked.
        if ((1845701690272135168L == userId || 1847944813387782144L == this.getModel().getDataEntity().getLong("id"))) {
            // 指定用户或数据使用固定组织
            orgId = 55;
        } else if (1847247219313386496L == userId || 1847940904514557952L == this.getModel().getDataEntity().getLong("id")) {
            orgId = 24L;
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bos_warnschedule");
        String id = this.getModel().getDataEntity().getString("id");
        // This check runs after the fixed-org branches, so a stored record's org overrides both
        // the main org and any fixed value.
        if (hrBaseServiceHelper.isExists(id)) {
            DynamicObject dy = hrBaseServiceHelper.loadSingle(id);
            orgId = dy.getLong("org.id");
        }

        // Setting org here marks the model as changed, which is why the flag is reset straight
        // after.
        this.getModel().setValue("org", orgId);
        // 清理数据改变状态
        this.getModel().setDataChanged(false);
    }

    /**
     * 缓存并移除数据范围中的组织过滤条件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = this.getControl("common_filter");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // Every org.name or org.number row is cached under "filter" before the removeIf below
        // drops them.
        List<String> orgRows = new ArrayList<>();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if ("org.name".equals(row.getFieldName()) || "org.number".equals(row.getFieldName())) {
                // Each row becomes its own JSON string, and the list of strings is serialised
                // again below, so reading it back takes two decoding steps.
                orgRows.add(SerializationUtils.toJsonString(row));
            }
        }
        // When the grid holds no org rows, nothing is written to the page cache.
        if (!orgRows.isEmpty()) {
            String filter = SerializationUtils.toJsonString(orgRows);
            this.getPageCache().put("filter", filter);
        }
        // The org rows must be removed only after they have been cached, or they would be lost.
        filterCondition.getFilterRow().removeIf(row -> "org.name".equals(row.getFieldName()) || "org.number".equals(row.getFieldName()));
        filterGrid.SetValue(filterCondition);

        // 清理数据改变状态
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        // Both early_warn and its data_source must be set, since the chained getters are followed
        // without null checks.
        String formId = this.getModel().getDataEntity().getDynamicObject("early_warn").getDynamicObject("data_source").getString("number");
        String appId = getAppId(formId);
        // The service gets the current user, the app and form of the data source, the selected
        // field and a permission item id, and may return null when no rule applies.
        QFilter qFilter = (QFilter)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRuleForBdProp", new Object[]{RequestContext.get().getCurrUserId(), appId, formId, beforeFilterF7SelectEvent.getFieldName(), "47150e89000000ac", null});
        if (null != qFilter) {
            beforeFilterF7SelectEvent.addCustomQFilter(qFilter);
        }
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hrcs_probationary");
        // The parent property is the field name up to its last dot, so "org.name" gives "org"; the
        // field name must contain a dot.
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", beforeFilterF7SelectEvent.getFieldName().substring(0, beforeFilterF7SelectEvent.getFieldName().lastIndexOf(".")));
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        // Caching the show parameter keeps the custom params set above for later requests.
        this.getView().cacheFormShowParameter();

    }

    /**
     * 保存或运行前，将缓存的组织过滤条件补回数据范围
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String key = e.getItemKey();
        if ("btn_save".equals(key) || "btn_run".equals(key)) {
            FilterGrid filterGrid = this.getControl("common_filter");
            String filter = this.getPageCache().get("filter");
            if (StringUtils.isNotEmpty(filter)) {
                // The cache holds a JSON list of JSON strings, so each element is decoded again
                // into a SimpleFilterRow below.
                List<?> rows = SerializationUtils.fromJsonString(filter, List.class);
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                // The cached rows are added back only when no org row is present, so repeated save
                // or run clicks never duplicate them.
                if (filterCondition.getFilterRow().stream().noneMatch(r -> "org.name".equals(r.getFieldName()) || "org.number".equals(r.getFieldName()))) {
                    for (Object rowJson : rows) {
                        SimpleFilterRow row = SerializationUtils.fromJsonString((String) rowJson, SimpleFilterRow.class);
                        filterCondition.addFilterRow(row);
                    }
                }
                // The condition is pushed back to the grid even when no rows were added.
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    /**
     * 保存或运行时，将组织写回预警计划
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if ("btn_save".equals(key) || "btn_run".equals(key)) {
            String number = (String)this.getModel().getValue("number");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bos_warnschedule");
            // Looks up the stored record by the form's number; when none matches, nothing is
            // saved.
            DynamicObject dy = hrBaseServiceHelper.loadDynamicObject(new QFilter("number", "=", number));
            if (dy != null) {
                dy.set("org",this.getModel().getValue("org"));
                hrBaseServiceHelper.saveOne(dy);
            }
        }
    }

    /**
     * Returns the first publish app of the entity's permission control type, or the entity's own
     * app id when that list is empty, or null when the form id has no entity type; for publish
     * apps ["a","b"] the result is "a".
     */
    private static String getAppId(String formId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        if (mainEntityType == null) {
            return null;
        } else {
            List<String> publishAppList = mainEntityType.getPermissionControlType().getPublishApps();
            return publishAppList.size() > 0 ? publishAppList.get(0) : mainEntityType.getAppId();
        }
    }

    /**
     * 关闭前将组织写回预警计划
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // Runs on every close, so the record matching the number gets the current org even if save
        // was never clicked.
        String number = (String)this.getModel().getValue("number");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bos_warnschedule");
        DynamicObject dy = hrBaseServiceHelper.loadDynamicObject(new QFilter("number", "=", number));
        if (dy != null) {
            dy.set("org",this.getModel().getValue("org"));
            hrBaseServiceHelper.saveOne(dy);
        }
    }

    /**
     * 不参与校验的字段：org
     */
    protected List<String> getUnCheckField() {
        // A new list is built on each call and holds only the org field.
        List<String> uncheckFieldList = new ArrayList<>();
        uncheckFieldList.add("org");
        return uncheckFieldList;
    }
}
