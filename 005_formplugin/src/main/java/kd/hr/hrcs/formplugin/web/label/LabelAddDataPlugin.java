/*
 * Builds a pop-up for choosing label data rows. The grid layout comes from the field metadata of
 * the label object named in the show parameter, and the grid lists only ids that pass the
 * excluded-id, label-object and query filters. loadCustomControlMetas picks the grid key
 * (entryentity or entryentity1) and stores it under the ENTRY_KEY custom parameter, which
 * getEntityType, beforeBindData, onGetControl and the operation handlers all read, so it has to be
 * set before they run. Query and reset re-run fillEntryData on the paged LabelDataEntryGrid, and
 * save returns the ids of the selected rows to the parent form as JSON.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelDataService;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;

@SuppressWarnings("unchecked")
public class LabelAddDataPlugin extends LabelDownTemplatePlugin implements LblStrategyConstants {

    private static final Log LOGGER = LogFactory.getLog(LabelAddDataPlugin.class);

    /**
     * Custom-parameter name under which the chosen grid key is stored.
     */
    private static final String ENTRY_KEY = "entryKey";

    /**
     * Page-cache key holding a serialized QFilter, which onGetControl restores on the grid.
     */
    private static final String KEY_FILTER = "qFilter";

    /**
     * Grid key used when the first meta group has no items; generateEntryAp gives this grid 540px
     * instead of 420px.
     */
    private static final String NEW_ENTRY = "entryentity1";

    public void createNewData(BizDataEventArgs e) {
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Both possible grid keys are registered because the choice between them is only made
        // later, in loadCustomControlMetas; onGetControl supplies the control for either key.
        this.getView().addCustomControls(new String[]{"entryentity"});
        this.getView().addCustomControls(new String[]{NEW_ENTRY});
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // targetKey is assigned before delegating to the parent, so any use of it there sees
        // flexpanelap2.
        this.targetKey = "flexpanelap2";
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        // Reads the items of the first meta group; get(0) throws if e.getItems() is empty.
        List<Map<String, Object>> itemsList =
            (List<Map<String, Object>>) e.getItems().get(0).get("items");
        // An empty item list selects entryentity1, otherwise entryentity; generateEntryAp below
        // reads this parameter, so it has to be set first.
        if (itemsList.isEmpty()) {
            showParameter.setCustomParam(ENTRY_KEY, NEW_ENTRY);
        } else {
            showParameter.setCustomParam(ENTRY_KEY, "entryentity");
        }
        EntryAp entryAp = this.generateEntryAp(showParameter);
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        items.add(entryAp.createControl());
        // The grid's control metadata is added as a new group with id flexpanelap, the same
        // container that beforeBindData later adds the runtime grid to.
        Map<String, Object> mapHead = Maps.newHashMapWithExpectedSize(2);
        mapHead.put("id", "flexpanelap");
        mapHead.put("items", items);
        e.getItems().add(mapHead);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getNewEntityType();
        MainEntityType newMainType;
        try {
            // The entity type is cloned so the dynamic entry property goes onto a copy and not
            // onto the type handed in by the event; a failed clone is rethrown as KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LabelDataListPlugin", exp.getMessage()));
        }
        this.registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.targetKey = "flexpanelap2";
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Container myFldPanel = (Container) this.getView().getControl(this.targetKey);
        if (myFldPanel.getItems().isEmpty()) {
            this.getView().setVisible(false, new String[]{"flexpanelap1"});
        }
        EntryAp entryAp = this.generateEntryAp(formShowParameter);
        Container container = (Container) this.getView().getControl("flexpanelap");
        LabelDataEntryGrid labelDataEntryGrid =
            this.newEntryGrid((EntryGrid) entryAp.buildRuntimeControl());
        String entryKey = (String) formShowParameter.getCustomParam(ENTRY_KEY);
        labelDataEntryGrid.setEntryKey(entryKey);
        // The first fill passes no query filter, so the grid starts with every row left after the
        // excluded-id and label-object filters.
        this.fillEntryData(labelDataEntryGrid, null);
        container.getItems().add(labelDataEntryGrid);
        this.getView().createControlIndex(container.getItems());

        // Only the grid matching entryKey stays visible: entryentity hides entryentity1 and the
        // other way round; a key that is neither would leave both visible.
        this.getView().setVisible(!"entryentity".equals(entryKey),  "entryentity1");
        this.getView().setVisible(!NEW_ENTRY.equals(entryKey),  "entryentity");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Keys are compared ignoring case, and every other control is left to the parent.
        if (!"entryentity".equalsIgnoreCase(e.getKey())
            && !NEW_ENTRY.equalsIgnoreCase(e.getKey())) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        EntryAp entryAp = this.generateEntryAp(formShowParameter);
        // A new grid is built on each call, so the filter and the id list are read back from the
        // page cache under qFilter and id.
        EntryGrid entryGrid = (EntryGrid) entryAp.buildRuntimeControl();
        for (Control item : entryGrid.getItems()) {
            // Each column control is bound to this view before the grid is wrapped.
            item.setView(this.getView());
        }
        LabelDataEntryGrid labelDataEntryGrid = this.newEntryGrid(entryGrid);
        labelDataEntryGrid.setEntryKey(e.getKey());
        String filterStr = this.getPageCache().get(KEY_FILTER);
        labelDataEntryGrid.setFilter(filterStr == null ? null : QFilter.fromSerializedString(filterStr));
        String idStr = this.getPageCache().get("id");
        if (!HRStringUtils.isEmpty(idStr)) {
            List<Object> idList = SerializationUtils.fromJsonString(idStr, List.class);
            labelDataEntryGrid.setIdList(idList);
        }
        // labelobject must be a numeric string, otherwise Long.parseLong throws; generateEntryAp
        // and fillEntryData rely on the same parameter.
        long lblObjId = Long.parseLong((String) formShowParameter.getCustomParam("labelobject"));
        labelDataEntryGrid.setLabelDataService(new LabelDataService(lblObjId, false));
        e.setControl(labelDataEntryGrid);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String entryKey = (String) this.getView().getFormShowParameter().getCustomParam(ENTRY_KEY);
        if ("query".equals(formOperate.getOperateKey())) {
            String fieldStr = (String) this.getView().getFormShowParameter().getCustomParam("fieldKeyList");
            // fieldKeyList maps each query field key to a value that GenFieldUtil.getQFilter uses,
            // together with the view, to build that field's filter.
            Map<String, String> fieldKeyMap = (Map<String, String>) SerializationUtils.fromJsonString(fieldStr, Map.class);
            QFilter filter = null;
            // Sub-filters are ANDed onto the first one; with an empty map, filter stays null and
            // the grid is refilled with only the id and label-object filters.
            for (Map.Entry<String, String> fieldKeyEntry : fieldKeyMap.entrySet()) {
                QFilter subFilter = GenFieldUtil.getQFilter(fieldKeyEntry.getKey(), fieldKeyEntry.getValue(), this.getView());
                if (filter != null) {
                    filter.and(subFilter);
                } else {
                    filter = subFilter;
                }
            }
            
            // The cast relies on onGetControl having supplied a LabelDataEntryGrid for this key.
            LabelDataEntryGrid newEntryGrid = (LabelDataEntryGrid) this.getControl(entryKey);
            this.fillEntryData(newEntryGrid, filter);
            this.getView().updateView(entryKey);
            
        } else if ("reset".equals(formOperate.getOperateKey())) {
            String fieldStr = (String) this.getView().getFormShowParameter().getCustomParam("fieldKeyList");
            Map<String, String> fieldKeyMap = (Map<String, String>) SerializationUtils.fromJsonString(fieldStr, Map.class);
            for (Map.Entry<String, String> entry : fieldKeyMap.entrySet()) {
                // Reset clears every query field in the model and then refills the grid with no
                // query filter, the same as the first load.
                this.getModel().setValue(entry.getKey(), null);
            }
            LabelDataEntryGrid newEntryGrid = (LabelDataEntryGrid) this.getControl(entryKey);
            this.fillEntryData(newEntryGrid, null);
            this.getView().updateView(entryKey);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String entryKey = (String) this.getView().getFormShowParameter().getCustomParam(ENTRY_KEY);
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
            LabelDataEntryGrid entryGrid = (LabelDataEntryGrid) this.getControl(entryKey);
            // Selected row indexes are looked up in the model's entry collection under the same
            // key, which registerDynamicProps gave to the entry property; with no selection the
            // parent receives an empty JSON list.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
            List<Object> idList = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int selectRow : selectRows) {
                Object id = entryEntity.get(selectRow).get("id");
                idList.add(id);
            }
            this.getView().returnDataToParent(SerializationUtils.toJsonString(idList));
        }
    }

    private LabelDataEntryGrid newEntryGrid(EntryGrid oldEntryGrid) {
        LabelDataEntryGrid newEntryGrid = new LabelDataEntryGrid();
        // The new grid takes over the columns, keys and model of the generated grid, then pages at
        // 20 rows.
        newEntryGrid.getItems().addAll(oldEntryGrid.getItems());
        newEntryGrid.setKey(oldEntryGrid.getKey());
        newEntryGrid.setEntryKey(oldEntryGrid.getEntryKey());
        newEntryGrid.setModel(oldEntryGrid.getModel());
        newEntryGrid.setView(this.getView());
        newEntryGrid.setRealSplitPage(true);
        newEntryGrid.setSplitPage(true);
        newEntryGrid.setPageRow(20);
        return newEntryGrid;
    }

    private EntryAp generateEntryAp(FormShowParameter formShowParameter) {
        // fieldPropType caches the field metadata map on the show parameter. The first call loads
        // it through LabelDataService for the label object and stores it as JSON; later calls
        // deserialize it and use a service built without a label object.
        String fieldPropMapStr = (String) formShowParameter.getCustomParam("fieldPropType");
        Map<String, Map<String, Object>> fieldKeyPropMap;
        LabelDataService service;
        if (HRStringUtils.isEmpty(fieldPropMapStr)) {
            long lblObjId = Long.parseLong((String) formShowParameter.getCustomParam("labelobject"));
            service = new LabelDataService(lblObjId, false);
            fieldKeyPropMap = service.getFieldKeyPropMap();
            formShowParameter.setCustomParam("fieldPropType", SerializationUtils.toJsonString(fieldKeyPropMap));
        } else {
            service = new LabelDataService();
            fieldKeyPropMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(fieldPropMapStr, Map.class);
        }
        EntryAp entryAp = service.generateEntryAp(fieldKeyPropMap);
        // Id and key both come from ENTRY_KEY, so the layout, the runtime control and the entry
        // property share one key.
        entryAp.setId((String) formShowParameter.getCustomParam(ENTRY_KEY));
        entryAp.setKey((String) formShowParameter.getCustomParam(ENTRY_KEY));
        // entryentity1, chosen when the first meta group had no items, gets 540px; entryentity
        // gets 420px.
        if (NEW_ENTRY.equals(entryAp.getKey())) {
            entryAp.setHeight(new LocaleString("540px"));
        } else {
            entryAp.setHeight(new LocaleString("420px"));
        }
        return entryAp;
    }

    private void registerDynamicProps(MainEntityType newMainType) {
        LabelDataService service = new LabelDataService();
        EntryProp entryProp = service.registerDynamicProps(this.getView().getFormShowParameter());
        // The entry property and its item type are renamed to the grid key, so
        // getEntryEntity(entryKey) and the grid's entry key resolve to this property.
        entryProp.setName((String) this.getView().getFormShowParameter().getCustomParam(ENTRY_KEY));
        EntryType itemType = (EntryType) entryProp.getItemType();
        itemType.setName(entryProp.getName());
        itemType.setExtendName(entryProp.getName());
        newMainType.addProperty(entryProp);
    }

    private void fillEntryData(LabelDataEntryGrid newEntryGrid, QFilter qFilter) {
        IFormView view = this.getView();
        // The id parameter holds a JSON list of id strings; each one is parsed with
        // Long.parseLong, so a non-numeric entry throws.
        String idStr = (String) view.getFormShowParameter().getCustomParam("id");
        QFilter idQFilter = null;
        if (!HRStringUtils.isEmpty(idStr)) {
            Set<String> idStrList = SerializationUtils.fromJsonString(idStr, Set.class);
            if (!CollectionUtils.isEmpty(idStrList)) {
                // exclude rows that were already chosen
                List<Long> idList = idStrList.stream().map(Long::parseLong).collect(Collectors.toList());
                // For example, id "["1","2"]" with a query filter q gives id not in [1, 2] AND q;
                // an empty or missing list leaves just q, or null.
                idQFilter = new QFilter("id", "not in", idList);
                if (qFilter != null) {
                    idQFilter.and(qFilter);
                }
            } else {
                idQFilter = qFilter;
            }
        } else {
            idQFilter = qFilter;
        }
        String lblObjFilterStr = (String) view.getFormShowParameter().getCustomParam("labelObjFilter");
        // When present, the label-object filter is ANDed on top, so query, reset and the first
        // load all stay within it.
        if (!HRStringUtils.isEmpty(lblObjFilterStr)) {
            if (idQFilter != null) {
                idQFilter.and(QFilter.fromSerializedString(lblObjFilterStr));
            } else {
                idQFilter = QFilter.fromSerializedString(lblObjFilterStr);
            }
        }

        long lblObjId = Long.parseLong((String) view.getFormShowParameter().getCustomParam("labelobject"));
        LabelDataService service = new LabelDataService(lblObjId, false);
        // The context built from the combined filter is queried with the bounds 0 and 100000, and
        // only the id of each row is kept; the LinkedHashSet drops duplicate ids while keeping the
        // query order.
        HRComplexObjContext idCountContext = service.getIdCountContext(idQFilter);
        idCountContext.setAlgoXDetailOptimize(false);
        ReportQueryService countQueryService = new ReportQueryService(idCountContext);
        List<Map<String, Object>> dataList = countQueryService.queryMap(0, 100000);
        Set<Object> idSet = Sets.newLinkedHashSetWithExpectedSize(dataList.size());
        for (Map<String, Object> dataMap : dataList) {
            idSet.add(dataMap.get("id"));
        }
        newEntryGrid.setLabelDataService(service);
        // The grid gets the service, the combined filter and the id list, and its page index is
        // set back to 1 so each query or reset shows the first page.
        newEntryGrid.setFilter(idQFilter);
        newEntryGrid.setIdList(Lists.newArrayList(idSet));
        AbstractGrid.GridState entryState = newEntryGrid.getEntryState();
        entryState.setCurrentPageIndex(1);
    }
}
