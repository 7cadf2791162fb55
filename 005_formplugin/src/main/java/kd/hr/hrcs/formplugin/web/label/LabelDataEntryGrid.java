/*
 * Shows label data rows in a paged entry grid in one of two modes. Memory mode holds every row and
 * slices out the current page; real paging mode holds only the ids of matching rows and fetches
 * one page by id whenever the page or page size changes. Rows arrive as maps and are turned into
 * entry DynamicObjects with basedata id/name pairs and parsed dates, loaded into the model's entry
 * collection, and sent to the client with the paging figures. Grid filtering is either evaluated
 * as a row expression over the held maps, or rewritten into a QFilter whose field names are mapped
 * through the label service's key maps before ids are queried again. The label service, and in
 * real mode the id list, must be set before binding; the base filter, id list and combined entry
 * condition are also kept in the page cache.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelDataService;

import org.apache.commons.lang.StringUtils;

/**
 * 标签数据分录表格，支持内存分页与真实分页
 */

public class LabelDataEntryGrid extends EntryGrid {
    private static final Log LOGGER = LogFactory.getLog(LabelDataEntryGrid.class);
    /**
     * All rows in memory mode; in real paging mode only the rows of the current page, replaced by
     * updateData on each page change.
     */
    private List<Map<String, Object>> data = Lists.newArrayList();
    /**
     * Maps a user id, as a string, to the user name; rebuilt by setData and read when a basedata
     * cell becomes an id/name object, so the cell value must equal that string key for a name to
     * be found.
     */
    private Map<Object, String> userNameMap;
    private LabelDataService labelDataService;
    /**
     * Total row count used for paging; in real paging mode it comes from setIdList or setRowCount,
     * while in memory mode getRowCount recomputes it from the held lists.
     */
    private int rowCount;
    /**
     * Rows kept by the last in-memory grid filter; when non-null it replaces data as the page
     * source, and it is the same list as data when no filter script was set.
     */
    private List<Map<String, Object>> filterData;
    private boolean isRealSplitPage = false;
    /**
     * Base query condition for real paging, combined with the grid's own filter conditions when
     * ids are queried again and when pages are fetched.
     */
    private QFilter filter;
    /**
     * Ids of every row matching the current filters in real paging mode; pages are cut from this
     * list by position.
     */
    private List<Object> idList;

    public boolean isRealSplitPage() {
        return isRealSplitPage;
    }

    public void setRealSplitPage(boolean realSplitPage) {
        isRealSplitPage = realSplitPage;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
        // Kept serialized in the page cache under "qFilter"; a null filter stores null there.
        this.getView().getPageCache().put("qFilter", filter == null ? null : filter.toSerializedString());
    }

    public List<Object> getIdList() {
        return idList;
    }

    public void setIdList(List<Object> idList) {
        this.idList = idList;
        // Setting the ids also fixes the total row count for real paging, e.g. 45 ids give 45 rows
        // and, at 20 rows per page, three pages.
        this.rowCount = idList.size();
        this.getView().getPageCache().put("id", SerializationUtils.toJsonString(idList));
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public LabelDataService getLabelDataService() {
        return labelDataService;
    }

    public void setLabelDataService(LabelDataService labelDataService) {
        // The service builds its entry and related field data before it is stored; the filter
        // translation later reads the entry and related-entity key maps from it.
        labelDataService.generateEntryAndRelField();
        this.labelDataService = labelDataService;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    /**
     * Paging is always on, so entryGridBindPageData always takes its paged branch and sends phide
     * as false.
     */
    @Override
    public boolean isNeedPaged() {
        return true;
    }

    @Override
    public void bindData(BindingContext bct) {
        GridConfigRenderUtils.renderGridConfig(getView(), this.getEntryKey());
        // In real paging mode the first page is fetched before binding, which relies on setIdList
        // having been called because updateData reads idList.
        if (isRealSplitPage) {
            GridState entryState = this.getEntryState();
            updateData(0, entryState.getPageRows());
        }
        try (final TraceSpan span = Tracer.create("CustomTreeEntryGrid", "bindData")) {
            this.entryGridBindPageData();
        }
    }

    /**
     * Computes the current page's bounds, loads that page into the model and sends rows plus
     * paging figures to the client; setPageIndex, setPageRows and bindData all end here.
     */
    public void entryGridBindPageData() {
        GridState entryState = this.getEntryState();
        int startIndex = 0;
        int rowCount = this.getRowCount();
        int pageCount = 0;
        int endIndex;
        if (this.isNeedPaged()) {
            int pageShowRows = entryState.getPageRows();
            int currPageIndex = entryState.getCurrentPageIndex();

            //计算startIndex和endIndex

            pageCount = rowCount / pageShowRows + (rowCount % pageShowRows > 0 ? 1 : 0);
            // The page count is rounded up, e.g. 25 rows at 10 per page give 2 + 1 = 3; zero rows
            // still count as one page so the clamp below has an upper bound of at least 1.
            if (pageCount == 0) {
                pageCount = 1;
            }
            // An out-of-range page index is clamped and written back into the grid state, e.g.
            // asking for page 5 of 3 shows page 3.
            if (currPageIndex < 1) {
                entryState.setCurrentPageIndex(1);
                currPageIndex = 1;
            } else if (currPageIndex > pageCount) {
                entryState.setCurrentPageIndex(pageCount);
                currPageIndex = pageCount;
            }
            // Example: page 3 at 10 rows gives startIndex 20 and endIndex min(30, rowCount); in
            // real mode getEntryDataEntities rebases these to the held page.
            startIndex = (currPageIndex - 1) * pageShowRows;
            endIndex = Math.min(startIndex + this.getPageRow(), rowCount);

        } else {
            endIndex = rowCount;
        }
        List<Object> rows = Lists.newArrayListWithExpectedSize(10);
        List<RowDataEntity> objs = Lists.newArrayListWithExpectedSize(10);
        DynamicObject[] dataEntities = this.getEntryDataEntities(startIndex, endIndex);
        if (!ObjectUtils.isEmpty(dataEntities)) {
            handleEntryData(objs, rows, dataEntities);
        }
        // rowcount and datacount both carry the full total rather than the page size, so the
        // client pager can count all pages.
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("rowcount", rowCount);
        data.put("rows", rows);
        data.put("pagerows", entryState.getPageRows());
        data.put("pageindex", entryState.getCurrentPageIndex());
        data.put("isSplitPage", true);
        data.put("phide", !this.isNeedPaged());
        data.put("pagecount", pageCount);
        data.put("datacount", rowCount);
        data.put("dataindex", getDataIndex());
        // Listeners receive the page-relative rows built by handleEntryData together with the
        // page's start index.
        fireBindEntryGridDataEvent(objs, data, startIndex);
        IDataEntityProperty property = this.getModel().getProperty(this.getEntryKey());
        // For a sub-entry the parent entry's current row index is sent as well.
        if (property instanceof SubEntryProp) {
            data.put("pr", this.getModel().getEntryCurrentRowIndex(property.getParent().getName()));
        }

        IClientViewProxy proxy = this.view.getService(IClientViewProxy.class);
        proxy.setEntryProperty(this.getKey(), "data", data);
        this.selectRows(-1);
    }

    /**
     * Replaces the model's entry collection with just this page's rows, so model row indexes are
     * page-relative and start at 0.
     */
    private void handleEntryData(List<RowDataEntity> objs, List<Object> rows, DynamicObject[] dataEntities) {
        String entryKey = this.getEntryKey();
        final EntityType entityType = this.getModel().getDataEntityType().getAllEntities().get(entryKey);

        this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection(entryKey);

        // Clearing first keeps rows of a previous page out of the model; the start row index is
        // reset to 0 to match.
        dynamicObjectCollection.clear();
        this.getModel().getDataEntity().getDynamicObjectCollection(entryKey).setStartRowIndex(0);
        for (int i = 0; i < dataEntities.length; i++) {
            objs.add(new RowDataEntity(i, dataEntities[i]));
            dynamicObjectCollection.add(dataEntities[i]);
        }

        // Form rules run as on initialization only when rules exist, and before row values are
        // read, so their effects appear in the bound values.
        if (getRuleCount() > 0) {
            final RuleContainer<FormRuleExecuteContext> ruleContainer = this.getView().getService(RuleContainer.class);
            ruleContainer.raise(new RaiseEventSource(RaiseEventType.Initialized, objs, entityType), new FormRuleExecuteContext(this.getView()));
        }
        // Each row's bind value is read with its page-relative index.
        objs.forEach(rowDataEntity -> {
            BindingContext bindCtx = new BindingContext(entityType, rowDataEntity.getDataEntity(), rowDataEntity.getRowIndex());
            rows.add(this.getRowBindValue(bindCtx));
        });
    }

    /**
     * In memory mode the count follows filterData once a filter has run, otherwise data, e.g. 100
     * rows filtered down to 7 page as 7; in real paging mode the count stored by setIdList or
     * setRowCount is returned unchanged.
     */
    protected int getRowCount() {
        if (!isRealSplitPage) {
            if (this.filterData != null) {
                rowCount = this.filterData.size();
            } else if (this.data != null) {
                rowCount = this.data.size();
            }
        }
        return rowCount;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;

        // labelperson values are cast to String and parsed as long ids, so any other type or a
        // non-numeric string throws; all names are then resolved from bos_user in one query.
        List<Long> userIdList = Lists.newArrayListWithExpectedSize(data.size());
        for (Map<String, Object> dataMap : data) {
            Object labelPerson = dataMap.get("labelperson");
            if (labelPerson != null) {
                userIdList.add(Long.parseLong((String) labelPerson));
            }
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_user");
        DynamicObject[] users = serviceHelper.queryOriginalArray("id,name", new QFilter[]{new QFilter("id", "in", userIdList)});
        this.userNameMap = Arrays.stream(users).collect(Collectors.toMap(us -> us.getString("id"), us -> us.getString("name")));
    }


    /**
     * Builds the page's DynamicObjects from the held maps; an empty data list yields no rows even
     * when filterData is set.
     */
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        if (CollectionUtils.isEmpty(this.data)) {
            return new DynamicObject[0];
        }

        int size = endIndex - startIndex;
        List<DynamicObject> dynamicObjects = Lists.newArrayListWithExpectedSize(size);
        // In real paging mode data holds only the current page, so the absolute bounds are
        // rebased, e.g. startIndex 20 and endIndex 30 become 0 and 10.
        if (isRealSplitPage) {
            startIndex = 0;
            endIndex = size;
        }

        String entryKey = getEntryKey();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entryKey);
        DataEntityPropertyCollection properties = dynamicObjectCollection.getDynamicObjectType().getProperties();
        List<Map<String, Object>> realData;
        // A grid filter result, when present, takes precedence over the unfiltered rows.
        if (filterData != null) {
            realData = filterData;
        } else {
            realData = data;
        }

        for (int i = startIndex; i < endIndex; i++) {
            Map<String, Object> dataMap = realData.get(i);
            DynamicObject row = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            // Only properties of the entry type are copied; map keys without a matching property
            // are ignored, and null values leave the field unset.
            for (IDataEntityProperty property : properties) {
                String propKey = property.getName();
                Object data = dataMap.get(propKey);
                if (data == null) {
                    continue;
                }

                // A basedata cell holds a bare id, wrapped here into an object of the property's
                // complex type carrying that id and the user name resolved by setData.
                if (property instanceof BasedataProp) {
                    DynamicObjectType dynamicComplexPropertyType = ((BasedataProp) property).getDynamicComplexPropertyType();
                    DynamicObject dynamicObject = new DynamicObject(dynamicComplexPropertyType);
                    dynamicObject.set("id", data);
                    dynamicObject.set("name", new LocaleString(userNameMap.get(data)));
                    data = dynamicObject;
                }
                row.set(property, convertData(property, data));
            }
            dynamicObjects.add(row);
        }
        return dynamicObjects.toArray(new DynamicObject[0]);
    }

    /**
     * After the base filter handling, real paging mode queries the matching ids again using the
     * base filter and the grid's conditions, while memory mode filters the held rows; either way
     * the grid returns to page 1.
     */
    @Override
    public void getGridDataByFilter(List<Map<String, List<Object>>> filter) {
        super.getGridDataByFilter(filter);
        if (isRealSplitPage) {
            QFilter qFilterByEntryQuery = this.getQFilterByEntryQuery();
            QFilter copy;
            if (qFilterByEntryQuery != null) {
                if (this.filter != null) {
                    // The base filter is combined on a copy, so this.filter itself stays as the
                    // plain base condition for later queries.
                    copy = this.filter.copy();
                    copy.and(qFilterByEntryQuery);
                } else {
                    copy = qFilterByEntryQuery;
                }
                // The combined condition is cached so updateData applies it to every later page
                // fetch; caching null makes updateData fall back to this.filter.
                this.getView().getPageCache().put("qFilterByEntryQuery", copy.toSerializedString());
            } else {
                this.getView().getPageCache().put("qFilterByEntryQuery", null);
                copy = this.filter;
            }

            HRComplexObjContext idCountContext = labelDataService.getIdCountContext(copy);
            idCountContext.setAlgoXDetailOptimize(false);
            ReportQueryService countQueryService = new ReportQueryService(idCountContext);
            List<Map<String, Object>> dataList = countQueryService.queryMap(0, 100000);
            // Ids are collected into a set, so an id returned more than once appears only once;
            // the set keeps no query order, so page order follows its iteration order.
            Set<Object> idSet = Sets.newHashSetWithExpectedSize(dataList.size());

            for (Map<String, Object> dataMap : dataList) {
                idSet.add(dataMap.get("id"));
            }
            // setIdList resets the total row count before setPageIndex(1) below fetches the first
            // page.
            this.setIdList(Lists.newArrayList(idSet));
        } else {
            this.setFilterData();
        }
        this.setPageIndex(1);
    }

    /**
     * In real paging mode the page's rows are fetched before binding, e.g. page 2 at 20 rows
     * starts at id position 20.
     */
    public void setPageIndex(int pageIndex) {
        GridState entryState = this.getEntryState();
        entryState.setCurrentPageIndex(pageIndex);
        if (isRealSplitPage) {
            Integer pageRows = entryState.getPageRows();
            int startIndex = (pageIndex - 1) * pageRows;
            updateData(startIndex, pageRows);
        }
        entryGridBindPageData();
    }

    /**
     * Changing the page size in real paging mode goes back to page 1; in memory mode the current
     * index is kept and clamped by entryGridBindPageData.
     */
    public void setPageRows(int rows) {
        GridState entryState = this.getEntryState();
        entryState.setPageRows(rows);
        if (isRealSplitPage) {
            entryState.setCurrentPageIndex(1);
            updateData(0, rows);
        }
        entryGridBindPageData();
    }

    private void updateData(int startIndex, int rows) {
        List<Object> pageIdList = Lists.newArrayListWithExpectedSize(rows);
        // count limits the last page to the ids left, e.g. 45 ids, start 40 and 20 rows give 5; a
        // start past the end gives a negative count and an empty id list.
        int count = Math.min(rows, idList.size() - startIndex);
        for (int i = startIndex; i < startIndex + count; i++) {
            pageIdList.add(idList.get(i));
        }
        QFilter qFilter = new QFilter("id", "in", pageIdList);
        // The cached entry condition already includes this.filter when both exist, so this.filter
        // is only added directly when no entry condition is cached.
        String qFilterByEntryQuery = getView().getPageCache().get("qFilterByEntryQuery");
        if (!HRStringUtils.isEmpty(qFilterByEntryQuery)) {
            qFilter.and(QFilter.fromSerializedString(qFilterByEntryQuery));
        } else if (this.filter != null) {
            qFilter.and(this.filter);
        }
        // setData also reloads the user names for the new page's rows.
        this.setData(labelDataService.getEntryDataList(qFilter));
    }


    /**
     * Date-time properties given as strings are parsed into Date; a string that does not parse is
     * logged and kept as a string.
     */
    private Object convertData(IDataEntityProperty property, Object data) {
        // 时间格式转换
        if (property instanceof DateTimeProp && data instanceof String) {
            try {
                return HRDateTimeUtils.parseDate((String) data);
            } catch (ParseException e) {
                LOGGER.error("convertData_ParseException:{}", e.getMessage());
                return data;
            }
        }
        return data;
    }

    /**
     * Evaluates only the first filter script as a row expression over every held row; rows whose
     * expression yields true are kept, while false or null drop the row.
     */
    private void setFilterData() {
        FilterBuilder filterBuilder = getFilterBuilder();
        String[] filterScripts = filterBuilder.buildFilterScript();
        String entryKey = this.getEntryKey();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entryKey);
        DataEntityPropertyCollection properties = dynamicObjectCollection.getDynamicObjectType().getProperties();
        if (filterScripts != null && filterScripts.length != 0 && !StringUtils.isBlank(filterScripts[0])) {
            String preCondition = filterScripts[0];
            RowDataModel rowModel = new RowDataModel(entryKey, getModel());
            ExpressionParameter parameter = new ExpressionParameter(preCondition, rowModel);
            int j = 0;
            filterData = Lists.newArrayListWithExpectedSize(data.size());
            for (Map<String, Object> dataRow : data) {
                // Each map is turned into a DynamicObject the same way as in getEntryDataEntities,
                // so the expression sees typed values, including basedata objects and parsed
                // dates.
                DynamicObject row = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
                for (IDataEntityProperty property : properties) {
                    String propKey = property.getName();
                    Object data = dataRow.get(propKey);
                    if (data == null) {
                        continue;
                    }

                    if (property instanceof BasedataProp) {
                        DynamicObjectType dynamicComplexPropertyType = ((BasedataProp) property).getDynamicComplexPropertyType();
                        DynamicObject dynamicObject = new DynamicObject(dynamicComplexPropertyType);
                        dynamicObject.set("id", data);
                        dynamicObject.set("name", new LocaleString(userNameMap.get(data)));
                        data = dynamicObject;
                    }
                    row.set(property, convertData(property, data));
                }

                // The row index given to the expression counts every held row, whether kept or
                // not.
                parameter.setRowIndex(j);
                parameter.setActiveRow(row);
                Object expValue = CalcExprParser.getExpressionValue(parameter);
                if (expValue != null) {
                    boolean val = (Boolean) expValue;
                    if (val) {
                        filterData.add(dataRow);
                    }
                }
                j++;
            }
        } else {
            // With no script, filterData refers to the same list as data, so every row is shown.
            filterData = data;
        }
    }

    /**
     * Combines the model's entity type with the conditions from the entry's query parameters; both
     * filter paths start from it.
     */
    private FilterBuilder getFilterBuilder() {
        String entryKey = this.getEntryKey();
        EntryQueryParam queryParam = this.getModel().getEntryQueryParam(entryKey);
        return new FilterBuilder(this.getModel().getDataEntityType(), queryParam.buildFilterCondition());
    }

    /**
     * 根据分录过滤条件生成QFilter.
     *
     * @return QFilter对象
     */
    private QFilter getQFilterByEntryQuery() {
        FilterBuilder filterBuilder = getFilterBuilder();

        filterBuilder.buildFilter();
        List<QFilter> qFilters = filterBuilder.getQFilters();
        QFilter filter = null;
        // substring(length - 1) strips the first 12 characters for the entryentity key, which is
        // exactly "entryentity.", e.g. "entryentity.name" becomes "name"; other entry keys lose 13
        // characters. Properties shorter than length have nothing after that prefix and are
        // removed.
        int length = "entryentity".equals(this.getEntryKey()) ? 13 : 14;
        if (!qFilters.isEmpty()) {
            List<QFilter> removeList = Lists.newArrayListWithExpectedSize(qFilters.size());
            for (QFilter qFilter : qFilters) {
                String property = qFilter.getProperty();
                if (property.length() < length) {
                    removeList.add(qFilter);
                    continue;
                }
                String newProperty = property.substring(length - 1);
                qFilter.setProperty(newProperty);

                // Nested filters get the same prefix removal; nests that are too short are dropped
                // and the rest are attached again with their original operators.
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                qFilter.clearNests();
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    if (nestFilter.getProperty().length() < length) {
                        continue;
                    }
                    String newNestProperty = nestFilter.getProperty().substring(length - 1);
                    nestFilter.setProperty(newNestProperty);
                    qFilter.addFirstNest(nestFilter, nest.getOp());
                }
            }
            // Remaining filters are translated to label data field keys and ANDed together; null
            // is returned when none survive.
            qFilters.removeAll(removeList);
            List<QFilter> newQFilterList = transformProperty(qFilters);
            if (newQFilterList.size() > 0) {
                filter = newQFilterList.get(0);
                for (int i = 1; i < newQFilterList.size(); i++) {
                    filter.and(newQFilterList.get(i));
                }
            }
        }
        return filter;
    }

    /**
     * 处理entry_dm6h7z字段名.
     */
    private List<QFilter> transformProperty(List<QFilter> qFilterList) {
        // Builds a flat lookup of field tree nodes by key from the service's control data so each
        // translated field's value type can be found; filters the translation rejects are left
        // out.
        List<QFilter> newQFilterList = Lists.newArrayListWithExpectedSize(qFilterList.size());
        Map<String, Set<String>> entryKeyMap = this.labelDataService.getEntryKeyMap();
        Map<String, Set<String>> relEntityKeyMap = this.labelDataService.getRelEntityKeyMap();
        List<FieldTreeNode> fieldTreeNodeList = (List<FieldTreeNode>) this.labelDataService.getControlData().get("fieldTreeNode");
        Map<String, FieldTreeNode> fieldTreeNodeMap = Maps.newHashMapWithExpectedSize(80000);
        LabelDataService.addFieldTreeNodeMap(fieldTreeNodeList, fieldTreeNodeMap);

        for (QFilter qFilter : qFilterList) {
            QFilter transformQFilter = getTransformQFilter(qFilter, entryKeyMap, relEntityKeyMap, fieldTreeNodeMap);
            if (transformQFilter != null) {
                newQFilterList.add(transformQFilter);
            }
        }
        return newQFilterList;
    }

    private QFilter getTransformQFilter(QFilter qFilter, Map<String, Set<String>> entryKeyMap, Map<String, Set<String>> relEntityKeyMap,
                                        Map<String, FieldTreeNode> fieldTreeNodeMap) {
        // Nested filters are translated first; their return values are not used, so only changes
        // made to the nested objects themselves take effect.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            getTransformQFilter(nest.getFilter(), entryKeyMap, relEntityKeyMap, fieldTreeNodeMap);
        }

        String property = qFilter.getProperty();
        // A property found in the entry key map stands for several entry fields and becomes an OR
        // over one filter per field with the same operator and value, e.g. a key mapped to fields
        // a and b gives a OR b. Fields whose value the type handling rejects are skipped, and null
        // is returned if none remain.
        Set<String> entryFieldKeySet = entryKeyMap.get(property);
        Set<String> relEntityKeySonSet = relEntityKeyMap.get(property);
        if (!CollectionUtils.isEmpty(entryFieldKeySet)) {
            List<QFilter> entryFieldQFilterList = Lists.newArrayListWithExpectedSize(entryFieldKeySet.size());

            for (String entryFieldKey : entryFieldKeySet) {
                QFilter qFilterSon = new QFilter(entryFieldKey, qFilter.getCP(), qFilter.getValue());
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(entryFieldKey);
                if (handleQFilter(qFilterSon, fieldTreeNode.getValueType())) {
                    entryFieldQFilterList.add(qFilterSon);
                }
            }

            QFilter entityFieldQFilter = null;
            if (entryFieldQFilterList.size() > 0) {
                entityFieldQFilter = entryFieldQFilterList.get(0);
                for (int i = 1; i < entryFieldQFilterList.size(); i++) {
                    entityFieldQFilter.or(entryFieldQFilterList.get(i));
                }
            }
            qFilter = entityFieldQFilter;
        } else if (!CollectionUtils.isEmpty(relEntityKeySonSet)) {
            List<QFilter> relEntityFieldQFilterList = Lists.newArrayListWithExpectedSize(relEntityKeySonSet.size());
            for (String relEntityKeySon : relEntityKeySonSet) {
                QFilter qFilterSon = new QFilter(relEntityKeySon, qFilter.getCP(), qFilter.getValue());
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(relEntityKeySon);
                if (handleQFilter(qFilterSon, fieldTreeNode.getValueType())) {
                    relEntityFieldQFilterList.add(qFilterSon);
                }
            }
            QFilter relEntityFieldQFilter = null;
            if (relEntityFieldQFilterList.size() > 0) {
                relEntityFieldQFilter = relEntityFieldQFilterList.get(0);
                for (int i = 1; i < relEntityFieldQFilterList.size(); i++) {
                    relEntityFieldQFilter.or(relEntityFieldQFilterList.get(i));
                }
            }
            qFilter = relEntityFieldQFilter;
        } else {
            // Any other property is a plain field whose name encodes the dot as _dm6h7z_, e.g.
            // x_dm6h7z_y becomes x.y; the field must be in the node map for its value type to be
            // read.
            String fieldKey = property.replace("_dm6h7z_", ".");
            qFilter.setProperty(fieldKey);
            FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(fieldKey);
            if (!handleQFilter(qFilter, fieldTreeNode.getValueType())) {
                qFilter = null;
            }
        }
        return qFilter;
    }

    /**
     * 处理不同字段类型查询.
     */
    private boolean handleQFilter(QFilter qFilter, String valueType) {
        // Numeric types accept only plain digits; date-time filters first lose their like
        // wildcards and are then parsed as dates; any other type passes unchanged. A false result
        // drops the filter.
        if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(valueType) ||
                DataTypeEnum.INTEGER.getDataTypeKey().equals(valueType) ||
                DataTypeEnum.LONG.getDataTypeKey().equals(valueType)) {
            return handleNum(qFilter);
        } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(valueType)) {
            handleTime(qFilter);
            return parseDate(qFilter);
        }
        return true;
    }

    /**
     * 处理like
     */
    private boolean handleNum(QFilter qFilter) {
        // like and not like become = and != on the number with % removed, e.g. like "%42%" becomes
        // = 42; signs, decimal points or other characters make the method return false. A digit
        // string beyond the long range makes Long.parseLong throw.
        String cp = qFilter.getCP().toLowerCase(Locale.ROOT);
        switch (cp) {
            case "like":
                qFilter.__setCP("=");
                String replace = qFilter.getValue().toString().replace("%", "");
                if (replace.matches("[0-9]+")) {
                    qFilter.__setValue(Long.parseLong(replace));
                } else {
                    return false;
                }
                break;
            case "not like":
                qFilter.__setCP("!=");
                replace = qFilter.getValue().toString().replace("%", "");
                if (replace.matches("[0-9]+")) {
                    qFilter.__setValue(Long.parseLong(replace));
                } else {
                    return false;
                }
                break;
            // is not null only loses its nests, and is null is kept as is.
            case "is not null":
                qFilter.clearNests();
                break;
            case "is null":
                break;
            default:
                // For other operators the value must be all digits or the empty value marker;
                // anything else rejects the filter.
                replace = qFilter.getValue().toString();
                if (replace.matches("[0-9]+")) {
                    qFilter.__setValue(Long.parseLong(replace));
                } else {
                    if (!QEmptyValue.value.equals(qFilter.getValue())) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * 处理like
     */
    private void handleTime(QFilter qFilter) {
        // Date-time like and not like become = and != on the value with % removed, still a string,
        // so parseDate can convert it next.
        String cp = qFilter.getCP().toLowerCase(Locale.ROOT);
        switch (cp) {
            case "like":
                qFilter.__setCP("=");
                String replace = qFilter.getValue().toString().replace("%", "");
                qFilter.__setValue(replace);
                break;
            case "not like":
                qFilter.__setCP("!=");
                replace = qFilter.getValue().toString().replace("%", "");
                qFilter.__setValue(replace);
                break;
            case "is not null":
                qFilter.clearNests();
                break;
        }
    }

    /**
     * Only = and != values are parsed into dates; a value that does not parse is logged and the
     * filter rejected, while other operators keep their value unchanged.
     */
    private boolean parseDate(QFilter qFilter) {
        String cp = qFilter.getCP().toLowerCase(Locale.ROOT);
        switch (cp) {
            case "=":
            case "!=":
                try {
                    Date date = HRDateTimeUtils.parseDate(qFilter.getValue().toString());
                    qFilter.__setValue(date);
                } catch (ParseException e) {
                    LOGGER.info("LabelDataEntryGrid_parseDate:{}", qFilter.getValue());
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

}
