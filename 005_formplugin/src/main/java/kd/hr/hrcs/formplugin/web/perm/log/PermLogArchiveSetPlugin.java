/*
 * Maintains, for each permission-log business type, how long its logs are kept before archiving. A
 * new form loads all records of hrcs_permlogtype into a multi-select filter and into an entry grid
 * with one row per type. Rows whose period type is not "custom" have their period cell locked.
 * Editing a row's period type or period writes the change straight to that database record, sets
 * archiveretaindays to twice the period, writes an operation log and shows a notice; there is no
 * separate save step. The toolbar "query" item reloads the grid with the types selected in the
 * filter, or with all types when none are selected.
 */
package kd.hr.hrcs.formplugin.web.perm.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermLogUtil;
import kd.hr.hrcs.formplugin.common.ComPrompts;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class PermLogArchiveSetPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(PermLogArchiveSetPlugin.class);

    /**
     * Shared by every query, load and update in this plugin; all of them target the business-type
     * entity.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permlogtype");

    private static final String CONTROL_MYFID = "myfid";
    private static final String CONTROL_ARCHIVE_PERIOD_TYPE = "archiveperiodtype";
    private static final String CONTROL_ARCHIVE_PERIOD = "archiveperiod";
    private static final String CONTROL_BUSITYPESELECT = "busitypeselect";

    @Override
    public void initialize() {
        super.initialize();

        // Without this registration itemClick would never receive the "query" toolbar item.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject[] busiTypeDyns = this.queryAllBusiTypes();
        // With no business types, the filter options and the grid are left unfilled.
        if (ArrayUtils.isEmpty(busiTypeDyns)) {
            return;
        }
        this.loadBusiTypeMulCombo(busiTypeDyns);
        this.loadEntry(busiTypeDyns);
        this.setControlEnable();
    }

    /**
     * Grid rows are created in the same order as the model collection, so the loop index is also
     * the grid row passed to setEnable. Only rows whose type isn't custom are touched.
     */
    private void setControlEnable() {
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntitys)) {
            for (int rowIndex = 0; rowIndex < entryEntitys.size(); rowIndex++) {
                if (!this.isCustom(entryEntitys.get(rowIndex).getString(CONTROL_ARCHIVE_PERIOD_TYPE))) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, CONTROL_ARCHIVE_PERIOD);
                }
            }
        }
    }

    private DynamicObject[] queryAllBusiTypes() {
        // "1=1" matches every record. Sorting by number keeps the combo and grid in the same
        // order.
        return serviceHelper.query("id, number, name, archiveperiodtype, archiveperiod",
                new QFilter[]{QFilter.of("1=1")}, "number");
    }

    private DynamicObject[] queryBusiTypes(Set<String> busiTypes) {
        return serviceHelper.query("id, number, name, archiveperiodtype, archiveperiod",
                new QFilter[]{new QFilter("number", "in", busiTypes)}, "number");
    }

    /**
     * Each option's value is the type number, which the query action later splits and matches
     * against the "number" field.
     */
    private void loadBusiTypeMulCombo(DynamicObject[] busiTypeDyns) {
        MulComboEdit busiTypeSelect = (MulComboEdit) this.getControl(CONTROL_BUSITYPESELECT);

        List<ComboItem> propertyItems = new ArrayList<>(busiTypeDyns.length);
        for (DynamicObject busiTypeDyn : busiTypeDyns) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(busiTypeDyn.getString("number"));
            comboItem.setCaption(new LocaleString(busiTypeDyn.getString("name")));
            propertyItems.add(comboItem);
        }

        busiTypeSelect.setComboItems(propertyItems);
    }

    /**
     * Clears the old rows first, so a reload replaces the grid instead of appending to it.
     */
    private void loadEntry(DynamicObject[] busiTypeDyns) {
        this.getModel().deleteEntryData("entryentity");

        // Rows are filled in model init mode, so the values are not handled as user edits.
        // Otherwise propertyChanged could run for each row and write it back to the database.
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        // The field order must match the value order in addRow below: id, number, name, period
        // type, period.
        vs.addField(CONTROL_MYFID);
        vs.addField("busitype");
        vs.addField("busitypedesc");
        vs.addField(CONTROL_ARCHIVE_PERIOD_TYPE);
        vs.addField(CONTROL_ARCHIVE_PERIOD);
        for (DynamicObject busiTypeDyn : busiTypeDyns) {
            String archivePeriodType = busiTypeDyn.getString(CONTROL_ARCHIVE_PERIOD_TYPE);
            int archivePeriod = busiTypeDyn.getInt(CONTROL_ARCHIVE_PERIOD);
            // myfid holds the record's primary key, which later edits use to load and update the
            // record.
            vs.addRow(new Object[]{busiTypeDyn.getPkValue(), busiTypeDyn.getString("number"), busiTypeDyn.getLocaleString("name"), archivePeriodType, archivePeriod});
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        // Pushes the batch-created rows to the client, since they were added while in init mode.
        this.getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // Nothing to handle without a change set.
        if (null == changeSet || 0 == changeSet.length) {
            return;
        }
        // Only the first change is looked at; if several rows changed in one event, the others are
        // not saved here.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // An edit that leaves the value the same causes no save.
        if (Objects.equals(newValue, oldValue)) {
            return;
        }
        DynamicObject dataEntity = changeData.getDataEntity();
        String propName = e.getProperty().getName();
        IFormView view = this.getView();
        if (CONTROL_ARCHIVE_PERIOD_TYPE.equals(propName)) {
            // The row being edited is the model's current entry row, so enabling or locking
            // applies to that row only.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String archivePeriodType = (String)newValue;
            if (this.isCustom(archivePeriodType)) {
                view.setEnable(Boolean.TRUE, rowIndex, CONTROL_ARCHIVE_PERIOD);
            } else {
                view.setEnable(Boolean.FALSE, rowIndex, CONTROL_ARCHIVE_PERIOD);
                // For any non-custom type the period is derived from the type, and the cell is
                // locked so it can't be typed over.
                int archivePeriod = PermLogUtil.computeArchivePeriod(archivePeriodType);
                view.getModel().setValue(CONTROL_ARCHIVE_PERIOD_TYPE, archivePeriodType);
                // Writing the derived period fires propertyChanged again for archiveperiod, and
                // that pass validates and saves the row. If the derived period equals the current
                // one, no event fires, so the row is saved here.
                if (dataEntity.getInt(CONTROL_ARCHIVE_PERIOD) == archivePeriod) {
                    DynamicObject busiTypeDyn = serviceHelper.loadSingle(dataEntity.getLong(CONTROL_MYFID));
                    busiTypeDyn.set(CONTROL_ARCHIVE_PERIOD_TYPE, archivePeriodType);
                    busiTypeDyn.set(CONTROL_ARCHIVE_PERIOD, archivePeriod);
                    // The retention is twice the period, e.g. a period of 90 gives 180 retain
                    // days.
                    busiTypeDyn.set("archiveretaindays", archivePeriod * 2);
                    serviceHelper.updateOne(busiTypeDyn);
                    OperateLogService.commonWriteLog(ComPrompts.saveOpNameRes(),
                            String.format(Locale.ROOT, ComPrompts.saveTitle()), view.getEntityId(), "15NPDX/GJFOO");
                    view.showSuccessNotification(ComPrompts.saveTitle(), 3000);
                } else {
                    // This write fires the archiveperiod branch below, which checks the range and
                    // saves the row.
                    view.getModel().setValue(CONTROL_ARCHIVE_PERIOD, archivePeriod);
                }
            }
        } else if (CONTROL_ARCHIVE_PERIOD.equals(propName)) {
            long myfid = dataEntity.getLong(CONTROL_MYFID);
            // The range checks below run before anything is loaded or saved.
            int archivePeriod = (Integer)newValue;
            // Only 1 to 1000 is accepted. Out-of-range values show a tip and return without
            // saving, and nothing here resets the cell.
            if (archivePeriod > 1000) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("不允许超过1000天", HrcsFormpluginRes.PermLogArchiveSetPlugin_0.resId(),
                                "hrmp-hrcs-formplugin"));
                return;
            }
            if (archivePeriod < 0) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("不允许输入负数，请输入1到1000之间的数字",
                                HrcsFormpluginRes.PermLogArchiveSetPlugin_1.resId(), "hrmp-hrcs-formplugin"));
                return;
            }
            if (archivePeriod == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("不允许输入0，请输入1到1000之间的数字",
                                HrcsFormpluginRes.PermLogArchiveSetPlugin_2.resId(), "hrmp-hrcs-formplugin"));
                return;
            }

            // Reloads the stored record so only the two period fields and the retain days are
            // changed before updateOne.
            DynamicObject busiTypeDyn = serviceHelper.loadSingle(myfid);
            // The period type comes from the model rather than the event, so it reflects the row's
            // current type. This covers both a custom period typed by hand and one derived in the
            // branch above.
            busiTypeDyn.set(CONTROL_ARCHIVE_PERIOD_TYPE, view.getModel().getValue(CONTROL_ARCHIVE_PERIOD_TYPE));
            busiTypeDyn.set(CONTROL_ARCHIVE_PERIOD, archivePeriod);
            // Example: a period of 365 stores 730 retain days.
            busiTypeDyn.set("archiveretaindays", archivePeriod * 2);
            serviceHelper.updateOne(busiTypeDyn);

            OperateLogService.commonWriteLog(ComPrompts.saveOpNameRes(),
                    String.format(Locale.ROOT, ComPrompts.saveTitle()), view.getEntityId(), "15NPDX/GJFOO");
            view.showSuccessNotification(ComPrompts.saveTitle(), 3000);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the "query" item does anything; other toolbar items fall through to default.
        switch (itemKey) {
            case "query": {
                boolean isQueyAll = false;
                Object value = this.getModel().getValue(CONTROL_BUSITYPESELECT);
                if (null == value) {
                    isQueyAll = true;
                } else {
                    // The combo value is a comma-separated list of type numbers; empty parts such
                    // as those around ",a,b," are removed by the filter below.
                    String[] split = String.valueOf(value).split(",");
                    // Java's split drops trailing empty strings, so a value of "," yields zero
                    // parts and all types are loaded. An empty string yields one empty part, which
                    // the filter removes, and that also leads to loading all types.
                    if (0 == split.length) {
                        isQueyAll = true;
                    } else {
                        Set<String> busiTypes = Arrays.stream(split).filter(x -> StringUtils.isNotEmpty(x.trim()))
                                .collect(Collectors.toSet());
                        if (!CollectionUtils.isEmpty(busiTypes)) {
                            DynamicObject[] busiTypeDyns = this.queryBusiTypes(busiTypes);
                            // If none of the selected numbers match a record, the grid keeps its
                            // current rows.
                            if (ArrayUtils.isEmpty(busiTypeDyns)) {
                                return;
                            }
                            this.loadEntry(busiTypeDyns);
                            this.setControlEnable();
                        } else {
                            isQueyAll = true;
                        }
                    }
                }
                if (isQueyAll) {
                    DynamicObject[] busiTypeDyns = this.queryAllBusiTypes();
                    if (ArrayUtils.isEmpty(busiTypeDyns)) {
                        return;
                    }
                    this.loadEntry(busiTypeDyns);
                    this.setControlEnable();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * "custom" is the only period type whose period the user enters; every other type's period is
     * computed.
     */
    private boolean isCustom(String archivePeriodType) {
        return "custom".equals(archivePeriodType);
    }
}
