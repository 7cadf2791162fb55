/*
 * Shows the label hit results of one label policy in a list, using the policy id passed in the
 * form's "label" custom parameter and kept in the page cache under "labelpolicy". initialize must
 * run setPolicyId first, because every other method reads the policy id back from the cache.
 * createListColumns turns the policy's display fields into generated text columns and caches how
 * each column key maps to a field number. setFilter caches the grid filters, and the custom data
 * provider then remaps those filters to search-index paths, fetches hits through the label service
 * and flattens every label entry into a row. A toolbar item opens the policy's task list, and that
 * item is shown only for worktype "0".
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelDataService;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelTypeEnum;

/**
 * List plugin that supplies its own columns and data provider instead of the bound entity's fields
 * and query.
 */
public class LabelHitResultPlugin extends AbstractListPlugin implements CreateListColumnsListener, PagerClickListener,
    IListPlugin, ListRowClickListener {
  /**
   * Stateless helpers shared by all instances; all per-page state lives in the page cache instead.
   */
  private static final LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
  private static final Log logger = LogFactory.getLog(LabelHitResultPlugin.class);
  private static final LabelPolicyServiceHelper labelPolicyServiceHelper =
      new LabelPolicyServiceHelper();
  /**
   * Page-cache keys; list and collection values under them are stored as Base64-serialized
   * objects.
   */
  private static final String FILTER_KEY = "filter_key";
  private static final String CURRENT_PAGE_KEY = "current_page_key";
  private static final String PAGE_SIZE_KEY = "page_size_key";
  private static final String COLUMN_INFO_KEY = "column_info_key";
  private static final String EMPTY_DYNAMIC_OBJECT_COLLECTION = "empty_dynamic_object_collection";
  private static final String CREATE_TIME = "createTime";
  private static final String NUMBER_SHOW = "numberShow";
  private static final String BAR_EXECUTEHIS = "executehis";

  /**
   * Caches the grid filters so that the data provider, which runs later, can rebuild them.
   */
  @Override
  public void setFilter(SetFilterEvent setFilterEvent) {
    List<QFilter> qFilters = setFilterEvent.getQFilters();
    // If there are filters but no column info has been cached yet, the method returns without
    // storing them or calling super, so the previously cached filter stays in effect.
    if ((qFilters != null && !qFilters.isEmpty())) {
      List<Map<String, Object>> column = (List<Map<String, Object>>) SerializationUtils
          .deSerializeFromBase64((getPageCache().get(COLUMN_INFO_KEY)));
      if (column == null || column.isEmpty()) {
        return;
      }
    }
    getPageCache().put(FILTER_KEY, SerializationUtils.serializeToBase64(qFilters));
    super.setFilter(setFilterEvent);
  }

  /**
   * Maps the display column keys in the filter back to the search-index properties.
   */
  private static void rebuildFilter(QFilter qFilter, List<Map<String, Object>> column,
      DynamicObject label) {
    // Maps a filter's property from a generated column key to the search-index path, then does the
    // same for its nests.
    if (qFilter == null) {
      return;
    }
    // A column matches when its numberShow equals the filter property. For example, with {number:
    // "LabelResult", numberShow: "result_textfield0"}, a filter on result_textfield0 becomes
    // labels.labelValueName.keyword for a model label or labels.labelBizValue.keyword for a fact
    // label. A plain field "name" becomes fields.name.keyword.
    column.forEach(map -> {
      if (map.get(NUMBER_SHOW).equals(qFilter.getProperty())) {
        qFilter.__setProperty(map.get("number").toString());
        // The property was just replaced by the column number, so these checks compare against the
        // number, not the display key.
        if ("LabelResult".equals(qFilter.getProperty())) {
          if (label != null && LabelTypeEnum.MODEL.getType().equals(label.getString("type"))) {
            qFilter.__setProperty("labels.labelValueName.keyword");
          }
          if (label != null && LabelTypeEnum.FACT.getType().equals(label.getString("type"))) {
            qFilter.__setProperty("labels.labelBizValue.keyword");
          }
        } else if ("LabelTime".equals(qFilter.getProperty())) {
          qFilter.__setProperty("labels.createTime.keyword");
        } else {
          qFilter.__setProperty("fields." + map.get("number").toString() + ".keyword");
        }
      }
    });
    // Nested filters are remapped the same way, recursively, so compound filters are fully
    // translated.
    List<QFilter.QFilterNest> nests = qFilter.getNests(true);
    for (QFilter.QFilterNest nest : nests) {
      rebuildFilter(nest.getFilter(), column, label);
    }
  }

  @Override
  public void initialize() {
    super.initialize();
    // Must come before any list callback, since getPolicyId only reads what this writes to the
    // cache.
    setPolicyId();
    BillList billlist = (BillList) getView().getControl("billlistap");
    billlist.addCreateListColumnsListener(this);
    billlist.addPagerClickListener(this);
  }

  @Override
  public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
    // Adds one text column per display field of the policy's object and caches the mapping from
    // column key to field number that the filter and row-building code depend on.
    List<IListColumn> columns = beforeCreateListColumnsArgs.getListColumns();
    long policyId = getPolicyId();
    long objectId = labelPolicyServiceHelper.getObjectIdByPolicyId(policyId);
    List<Map<String, Object>> columnList = getColumnList(objectId);
    // With no display fields nothing is cached, so setFilter and getCollection later find no
    // column info and return early.
    if (columnList.isEmpty()) {
      return;
    }
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(10);
    // The bound i <= 30 caps the grid at 31 generated columns. With 40 fields, only indices 0
    // through 30 get columns, and only those get cached mappings.
    for (int i = 0; i < columnList.size() && i <= 30; i++) {
      String numberShow = "result_textfield" + i;
      String name = columnList.get(i).get("name").toString();
      String number = columnList.get(i).get("number").toString();
      // The position comes from the display setting's "seq", not from the loop counter.
      int index = Integer.parseInt(columnList.get(i).get("index").toString());
      Map<String, Object> map = new HashMap<>();
      map.put("number", number);
      map.put("name", name);
      map.put("numberShow", numberShow);
      list.add(map);
      ListColumn col_text = createListColumn(numberShow, name, index);
      col_text.setParentViewKey("kded_listgridviewap");
      columns.add(col_text);
    }
    getPageCache().put(LabelHitResultPlugin.COLUMN_INFO_KEY,
        SerializationUtils.serializeToBase64(list));
  }

  /**
   * The key is used as the column key, list field key and field name alike, so sorting and
   * filtering refer to result_textfieldN, which rebuildFilter maps back.
   */
  private ListColumn createListColumn(String key, String caption, int colIndex) {
    ListColumn col = new ListColumn();
    col.setCaption(new LocaleString(caption));
    col.setKey(key);
    col.setListFieldKey(key);
    col.setFieldName(key);
    col.setSeq(colIndex);
    col.setColumnOrder(true);
    col.setColumnFilter(true);
    col.setBlankFieldCanOrderAndFilter(true);
    return col;
  }

  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    // Replaces the default provider so the count and page rows come from the label service rather
    // than the list entity's own query.
    args.setListDataProvider(new ListDataProvider() {
      @Override
      public int getRealCount() {
        // Counts on the service side with the remapped filters; the label filters applied in
        // memory by getCollection do not change this count.
        return countCollection();
      }

      @Override
      public DynamicObjectCollection getData(int start, int limit) {
        // keep the default (empty) result once so it can be returned when nothing is hit
        DynamicObjectCollection data = getEmptyDynamicCollection();
        if (data == null) {
          putEmptyDynamicCollection(super.getData(start, limit));
        }
        // When the label service yields no rows, the cached default collection is returned in
        // place of a bare new collection.
        DynamicObjectCollection dynamicObjectCollection = getCollection(start, limit);
        if (dynamicObjectCollection.isEmpty()) {
          return getEmptyDynamicCollection();
        }
        return dynamicObjectCollection;
      }
    });
  }

  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    // The executehis item opens the task list for the current policy, or brings an already open
    // one to the front.
    String key = evt.getItemKey();
    if (BAR_EXECUTEHIS.equals(key)) {
      String policyIdStr = getPageCache().get("labelpolicy");
      // The session key is this page id + "showForm" + policy id, so each list page and policy
      // pair remembers the task page it opened.
      String pageId = SessionManager.getCurrent()
          .get(getView().getPageId() + "showForm" + policyIdStr);
      IFormView recordView = getView().getView(pageId);
      // The session may still hold a page id whose view is gone; in that case a new tab is opened
      // and the stored id is overwritten.
      if (!HRStringUtils.isEmpty(pageId) && recordView != null) {
        IClientViewProxy service = getView().getService(IClientViewProxy.class);
        service.addAction("activate", pageId);
      } else {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hrcs_labelpolicytask");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Policy id is passed as the "label" parameter, the same parameter that setPolicyId reads
        // on this form.
        showParameter.setCustomParam("label", Long.valueOf(policyIdStr));
        // The new page id is recorded before the form is shown, so a later click can find and
        // activate it.
        SessionManager.getCurrent().put(getView().getPageId() + "showForm" + policyIdStr,
            showParameter.getPageId());
        getView().showForm(showParameter);
      }
    }
  }

  private int countCollection() {
    return labelServiceHelper.countResult(getPolicyId(), getFilterList());
  }

  /**
   * Builds one page of rows. It selects the search-index fields for the cached columns, queries
   * hits, turns each label entry of a hit into a row keyed by result_textfieldN, and drops rows
   * that fail the in-memory label filters.
   */
  private DynamicObjectCollection getCollection(int start, int limit) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_labelresultshow");
    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
    List<QFilter> qFilterList = getFilterList();
    Map<String, QFilter> labelQFilters = getLabelQFilter();
    // Without cached column info there are no display keys to fill, so an empty page is returned.
    String colStr = getPageCache().get(COLUMN_INFO_KEY);
    if (HRStringUtils.isEmpty(colStr)) {
      return new DynamicObjectCollection();
    }
    List<Map<String, Object>> column =
        (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(colStr);
    if (column == null || column.isEmpty()) {
      return new DynamicObjectCollection();
    }
    // Example: columns LabelResult, LabelTime and name select labels.labelValueName,
    // labels.labelBizValue, labels.createTime, labels.creatorId, createTime and fields.name.
    List<String> selects = new ArrayList<>(10);
    for (Map<String, Object> map : column) {
      if ("LabelTime".equals(map.get("number"))) {
        selects.add(CREATE_TIME);
      } else if ("LabelResult".equals(map.get("number"))) {
        selects.add("labels.labelValueName");
        selects.add("labels.labelBizValue");
        selects.add("labels.createTime");
        selects.add("labels.creatorId");
      } else if ("LabelPerson".equals(map.get("number"))) {
        selects.add("creatorId");
      } else {
        selects.add("fields." + map.get("number"));
      }
    }
    DynamicObject labelPolicyDyn = labelPolicyServiceHelper.getPolicy(getPolicyId());
    String taskNumber = null;
    // For a policy of worktype "1" the task number "hand" is passed to the result query; for any
    // other worktype it is null.
    if (labelPolicyDyn != null && "1".equals(labelPolicyDyn.getString("worktype"))) {
      taskNumber = "hand";
    }

    List<Map<String, Object>> labelHitResult =
        labelServiceHelper.getLabelHitResult(getPolicyId(), selects.toArray(new String[selects.size()]),
            qFilterList, start, limit, taskNumber);
    logger.info("label result->labelHitResult:{}", labelHitResult);
    if (labelHitResult == null || labelHitResult.isEmpty()) {
      return new DynamicObjectCollection();
    }
    long labelId = labelPolicyServiceHelper.getLabelByPolicyId(getPolicyId());
    // The label's type decides whether LabelResult shows labelValueName (model) or labelBizValue
    // (fact).
    DynamicObject label = labelServiceHelper.getLabel(labelId);
    // Caches creator id to user name for this page, so each creator is queried from bos_user only
    // once.
    Map<String, String> personMap = new HashMap<String, String>(16);
    List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils
        .deSerializeFromBase64((getPageCache().get(LabelHitResultPlugin.COLUMN_INFO_KEY)));
    List<String> fieldList =
        list.stream().map(map -> map.get("number").toString()).collect(Collectors.toList());
    HRBaseServiceHelper userServiceHelper = new HRBaseServiceHelper("bos_user");
    // Each hit carries a "labels" list, and every entry in it becomes its own row. A hit with
    // three label entries therefore yields three rows that share the same field values.
    labelHitResult.forEach(map -> {
      List<Map<String, Object>> labelResultMap = (ArrayList<Map<String, Object>>) map.get("labels");
      for (Map<String, Object> labelResultInfo : labelResultMap) {
        DynamicObject object = helper.generateEmptyDynamicObject();
        fieldList.forEach(field -> {
          if (field.equals("LabelTime")) {
            object.set(getShowNumber(field), labelResultInfo.get("createTime"));
          } else if (field.equals("LabelResult")) {
            if (label != null && LabelTypeEnum.MODEL.getType().equals(label.getString("type"))) {
              object.set(getShowNumber(field),
                  labelResultInfo.get("labelValueName") == null ? ""
                      : labelResultInfo.get("labelValueName").toString());
            } else if (label != null
                && LabelTypeEnum.FACT.getType().equals(label.getString("type"))) {
              object.set(getShowNumber(field),
                  labelResultInfo.get("labelBizValue") == null ? ""
                      : labelResultInfo.get("labelBizValue").toString());
            } else {
              object.set(getShowNumber(field), "");
            }
          } else if (field.equals("LabelPerson")) {
            // A missing or empty creatorId leaves the person column unset.
            if (labelResultInfo.containsKey("creatorId")
                && labelResultInfo.get("creatorId") != null
                && !"".equals(labelResultInfo.get("creatorId"))) {
              if (personMap.containsKey(String.valueOf(labelResultInfo.get("creatorId")))) {
                object.set(getShowNumber(field),
                    personMap.get(String.valueOf(labelResultInfo.get("creatorId"))));
              } else {
                // The id is parsed from its string form, so a non-numeric creatorId would throw
                // NumberFormatException here.
                DynamicObject user = userServiceHelper.queryOne(
                    Long.valueOf(Long.parseLong(String.valueOf(labelResultInfo.get("creatorId")))));
                object.set(getShowNumber(field), user.getString("name"));
                personMap.put(String.valueOf(labelResultInfo.get("creatorId")),
                    user.getString("name"));
              }
            }
          } else {
            // Ordinary fields come from the first element of the hit's "fields" list and are
            // copied into every row of that hit.
            if (map.containsKey("fields") && map.get("fields") != null) {
              List<Map<String, Object>> fieldsMap =
                  (ArrayList<Map<String, Object>>) map.get("fields");
              object.set(getShowNumber(field), fieldsMap.get(0).get(field));
            }
          }
        });
        // Label filters cannot be applied per entry by the query, so they are checked here against
        // the displayed strings. A row is kept only if every collected label filter passes.
        if (labelQFilters != null && labelQFilters.size() > 0) {
          boolean filterFlag = true;
          for (Map.Entry<String, QFilter> entry : labelQFilters.entrySet()) {
            if (entry.getKey().equals("labels.labelBizValue.keyword")) {
              if (!processQFilter(object.getString(getShowNumber("LabelResult")),
                  labelQFilters.get("labels.labelBizValue.keyword"))) {
                filterFlag = false;
              }
            } else if (entry.getKey().equals("labels.labelValueName.keyword")) {
              if (!processQFilter(object.getString(getShowNumber("LabelResult")),
                  labelQFilters.get("labels.labelValueName.keyword"))) {
                filterFlag = false;
              }
            } else if (entry.getKey().equals("labels.createTime.keyword")) {
              if (!processQFilter(object.getString(getShowNumber("LabelTime")),
                  labelQFilters.get("labels.createTime.keyword"))) {
                filterFlag = false;
              }
            }
          }
          if (filterFlag) {
            dynamicObjectCollection.add(object);
          }
        } else {
          dynamicObjectCollection.add(object);
        }
      }
    });
    return dynamicObjectCollection;
  }

  /**
   * Evaluates a label filter in memory against a displayed value.
   */
  private boolean processQFilter(String value, QFilter qFilter) {
    // Checks one operator in memory against a displayed string; an empty value counts as null.
    // Operators other than those handled here, and a like filter whose hint has no percent flag,
    // pass.
    if (qFilter == null) {
      return true;
    }
    // An empty like pattern passes. Otherwise, both percents mean contains, a left percent alone
    // means endsWith and a right percent alone means startsWith. For example, "Senior" with
    // pattern "Sen" and a right percent passes.
    if (qFilter.getCP().equals("like")) {
      if (qFilter.getOriginValue() == null
          || HRStringUtils.isEmpty(qFilter.getOriginValue().toString())) {
        return true;
      }
      if (HRStringUtils.isEmpty(value)) {
        return false;
      }
      LikeHint likeHint = (LikeHint) qFilter.getQFilterHint();
      if (likeHint.isAppendLeftPercent() && likeHint.isAppendRightPercent()) {
        return value.contains(qFilter.getOriginValue().toString());
      }
      if (likeHint.isAppendLeftPercent()) {
        return value.endsWith(qFilter.getOriginValue().toString());
      }
      if (likeHint.isAppendRightPercent()) {
        return value.startsWith(qFilter.getOriginValue().toString());
      }
    } else if (qFilter.getCP().equals("not like")) {
      if ((value != null && !HRStringUtils.isEmpty(value))
          || qFilter.getOriginValue() == null
          || !HRStringUtils.isNotEmpty(qFilter.getOriginValue().toString())) {
        if ((value != null && !HRStringUtils.isEmpty(value))
            && (qFilter.getOriginValue() != null
                && HRStringUtils.isNotEmpty(qFilter.getOriginValue().toString()))) {
          return !value.contains(qFilter.getOriginValue().toString());
        }
        return true;
      }
      return false;
    } else if (qFilter.getCP().equals("=")) {
      if ((value != null && !HRStringUtils.isEmpty(value))
          || (qFilter.getOriginValue() != null
              && HRStringUtils.isNotEmpty(qFilter.getOriginValue().toString()))) {
        if ((value != null && !HRStringUtils.isEmpty(value))
            && (qFilter.getOriginValue() != null
                && HRStringUtils.isNotEmpty(qFilter.getOriginValue().toString()))) {
          return value.equals(qFilter.getOriginValue().toString());
        }
        return false;
      }
      return true;
    } else if (qFilter.getCP().equals("!=")) {
      if ((value != null && !HRStringUtils.isEmpty(value))
          || qFilter.getOriginValue() == null
          || !HRStringUtils.isNotEmpty(qFilter.getOriginValue().toString())) {
        if ((value != null && !HRStringUtils.isEmpty(value))
            && (qFilter.getOriginValue() != null
                && HRStringUtils.isNotEmpty(qFilter.getOriginValue().toString()))) {
          return !value.equals(qFilter.getOriginValue().toString());
        }
        return true;
      }
      return false;
    } else if (qFilter.getCP().equals("is null")) {
      return value == null || HRStringUtils.isEmpty(value);
    } else if (qFilter.getCP().equals("is not null")) {
      return value != null && HRStringUtils.isNotEmpty(value);
    }
    return true;
  }

  /**
   * Collects the label-path filters from the remapped filter list, keyed by property. A later
   * filter on the same property replaces an earlier one.
   */
  private Map<String, QFilter> getLabelQFilter() {
    Map<String, QFilter> labelQFilters = new HashMap<String, QFilter>(16);
    List<QFilter> qFilters = getFilterList();
    if (qFilters != null && qFilters.size() > 0) {
      for (QFilter qFilter : qFilters) {
        calcLabelQFilter(qFilter, labelQFilters);
      }
    }
    return labelQFilters;
  }

  /**
   * Walks a filter and its nests, adding every filter whose property is one of the three label
   * paths.
   */
  private void calcLabelQFilter(QFilter qFilter, Map<String, QFilter> labelQFilters) {
    if (qFilter == null) {
      return;
    }
    if (qFilter.getProperty().equalsIgnoreCase("labels.createTime.keyword")
        || qFilter.getProperty().equalsIgnoreCase("labels.labelBizValue.keyword")
        || qFilter.getProperty().equalsIgnoreCase("labels.labelValueName.keyword")) {
      labelQFilters.put(qFilter.getProperty(), qFilter);
    }
    if ((qFilter.getNests(false) == null || qFilter.getNests(false).size() <= 0)) {
      return;
    }
    calcLabelQFilter(qFilter.getNests(false), labelQFilters);
  }

  private void calcLabelQFilter(List<QFilter.QFilterNest> qFilters, Map<String, QFilter> labelQFilters) {
    if (qFilters != null && qFilters.size() > 0) {
      for (QFilter.QFilterNest nest : qFilters) {
        calcLabelQFilter(nest.getFilter(), labelQFilters);
      }
    }
  }

  private void putEmptyDynamicCollection(DynamicObjectCollection dynamicObjects) {
    getPageCache().put(EMPTY_DYNAMIC_OBJECT_COLLECTION,
        SerializationUtils.serializeToBase64(dynamicObjects));
  }

  /**
   * Returns null when nothing has been cached yet, which tells getData to store the default
   * provider's result once.
   */
  private DynamicObjectCollection getEmptyDynamicCollection() {
    String empty = getPageCache().get(EMPTY_DYNAMIC_OBJECT_COLLECTION);
    if (HRStringUtils.isEmpty(empty)) {
      return null;
    }
    return (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(empty);
  }

  /**
   * Deserialization gives a fresh list on each call, so the cache keeps display keys and every
   * caller gets newly remapped filters. With no column info cached, the filters are returned
   * unmapped.
   */
  private List<QFilter> getFilterList() {
    List<QFilter> qFilterList =
        (List<QFilter>) SerializationUtils.deSerializeFromBase64(getPageCache().get(FILTER_KEY));
    long labelId = labelPolicyServiceHelper.getLabelByPolicyId(getPolicyId());
    DynamicObject label = labelServiceHelper.getLabel(labelId);
    if (qFilterList != null && !qFilterList.isEmpty()) {
      List<Map<String, Object>> column = (List<Map<String, Object>>) SerializationUtils
          .deSerializeFromBase64((getPageCache().get(COLUMN_INFO_KEY)));
      if (column == null || column.isEmpty()) {
        return qFilterList;
      }
      // Every filter in the list, and its nests, has its properties remapped.
      qFilterList.forEach(qFilter -> rebuildFilter(qFilter, column, label));
    }
    logger.info("label result->filter:{},policy:{},label:{}", qFilterList, getPolicyId(), label);
    return qFilterList;
  }

  private long getPolicyId() {
    // Yields 0 when no policy has been cached, which the helpers then receive as the policy id.
    String policy = getPageCache().get("labelpolicy");
    long policyId = 0;
    if (!HRStringUtils.isEmpty(policy)) {
      policyId = Long.parseLong(policy);
    }
    return policyId;
  }

  /**
   * Stores the "label" custom parameter as the policy id, or "0" if it is absent.
   */
  private void setPolicyId() {
    FormShowParameter formShowParameterView = getView().getFormShowParameter();
    Object policyId = formShowParameterView.getCustomParams().get("label");
    if (policyId != null) {
      getPageCache().put("labelpolicy", policyId.toString());
    } else {
      getPageCache().put("labelpolicy", "0");
    }
  }

  /**
   * Looks up the generated column key for a field number, for example "LabelTime" to
   * "result_textfield1". It deserializes the cached column info on each call and returns "" when
   * the number has no column.
   */
  private String getShowNumber(String number) {
    String numberShow = "";
    List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils
        .deSerializeFromBase64((getPageCache().get(LabelHitResultPlugin.COLUMN_INFO_KEY)));
    if (list == null || list.isEmpty()) {
      return numberShow;
    }
    for (Map<String, Object> map : list) {
      if (number.equals(map.get("number"))) {
        numberShow = map.get(NUMBER_SHOW).toString();
        break;
      }
    }
    return numberShow;
  }

  /**
   * Builds the candidate columns from the display settings of the object's label policy. Each
   * entry gets a name (the display name, or else the field name), an index from seq, and a field
   * number resolved against the object's field list.
   */
  private List<Map<String, Object>> getColumnList(Long objectId) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    DynamicObject mainEntity = LabelPolicyServiceHelper.getEntryByObjectId(objectId);
    String mainEntityAlias = mainEntity.getString("entityalias");
    DynamicObjectCollection dynamicObjectCollection = labelServiceHelper.listLabelShowDy(objectId);
    LabelDataService labelDataService = new LabelDataService(objectId, true);
    List<FieldAp> fieldApList =
        labelDataService.getFieldApList(labelDataService.getFieldKeyPropMap());
    Map<String, FieldAp> displayField = new HashMap<String, FieldAp>(16);
    // displayField is keyed by the normalised field keys, which is the form the resolved numbers
    // below are matched against.
    if (fieldApList != null && fieldApList.size() > 0) {
      fieldApList.forEach(fieldAp -> {
        // field keys use "_dm6h7z_" as separator; normalise to "@"
        if (fieldAp.getKey().indexOf("_dm6h7z_") > 0) {
          fieldAp.setKey(fieldAp.getKey().replaceAll("_dm6h7z_", "@"));
        }
        displayField.put(fieldAp.getKey(), fieldAp);
      });
    }
    if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
      return list;
    }
    Set<String> fieldKeySet = new HashSet<>(16);
    DynamicObject labelPolicyDyn = labelPolicyServiceHelper.getPolicy(getPolicyId());
    dynamicObjectCollection.forEach(dynamicObject -> {
      Map<String, Object> map = new HashMap<>();
      map.put("name", HRStringUtils.isEmpty(dynamicObject.getString("displaydisplayname"))
          ? dynamicObject.getString("displayfieldname")
          : dynamicObject.getString("displaydisplayname"));
      map.put("index", dynamicObject.getInt("seq"));
      // With no entity alias the field number is used as it is, except that LabelPerson gets no
      // number for a worktype "0" policy and is therefore dropped.
      if (HRStringUtils.isEmpty(dynamicObject.getString("displayentitynumberalias"))) {
        if (labelPolicyDyn != null && ("0".equals(labelPolicyDyn.getString("worktype")))) {
          if (!"LabelPerson".equals(dynamicObject.getString("displayfieldnumber"))) {
            map.put("number", dynamicObject.getString("displayfieldnumber"));
          }
        } else {
          map.put("number", dynamicObject.getString("displayfieldnumber"));
        }
      } else if (mainEntityAlias.equals(dynamicObject.getString("displayentitynumberalias"))) {
        String baseFieldKey = dynamicObject.getString("displayfieldnumber");
        String f7FieldKey =
            dynamicObject.getString("displayfieldnumber").replaceAll("\\.", "@");
        String entryKey = "";
        if (baseFieldKey.indexOf(".") > 0) {
          entryKey = mainEntityAlias + "@" + baseFieldKey.substring(0, baseFieldKey.indexOf("."));
        }
        if (displayField.containsKey(baseFieldKey)) {
          map.put("number", baseFieldKey);
        } else if (displayField.containsKey(f7FieldKey)) {
          map.put("number", f7FieldKey);
          map.put("name",
              HRStringUtils.isEmpty(dynamicObject.getString("displaydisplayname"))
                  ? displayField.get(f7FieldKey).getName()
                  : dynamicObject.getString("displaydisplayname"));
        } else if (displayField.containsKey(entryKey)) {
          map.put("number", entryKey);
          map.put("name", displayField.get(entryKey).getName());
        }
      } else {
        // Fields of joined entities are resolved by getFieldKey and named after the matched field.
        String tempFieldKey = getFieldKey(dynamicObject, displayField);
        if (tempFieldKey != null) {
          map.put("number", tempFieldKey);
          map.put("name", displayField.get(tempFieldKey).getName());
        }
      }
      // Entries that resolved no number are dropped, and for a repeated number only the first
      // entry is kept.
      if (map.containsKey("number")
          && !fieldKeySet.contains(String.valueOf(map.get("number")))) {
        fieldKeySet.add(String.valueOf(map.get("number")));
        list.add(map);
      }
    });

    return list;
  }

  private String getFieldKey(DynamicObject displayFieldDyn, Map<String, FieldAp> displayFieldMap) {
    String joinEntityNumberAlias = displayFieldDyn.getString("displayentitynumberalias");
    String tempKey = joinEntityNumberAlias + "@" + displayFieldDyn.getString("displayfieldnumber");
    String[] splitKeys = tempKey.split("\\.");
    if (displayFieldMap.containsKey(splitKeys[0])) {
      return splitKeys[0];
    } else if (displayFieldMap.containsKey(joinEntityNumberAlias)) {
      return joinEntityNumberAlias;
    } else {
      tempKey = tempKey.replaceAll("\\.", "@");
      if (displayFieldMap.containsKey(tempKey)) {
        return tempKey;
      }
    }
    return null;
  }

  @Override
  public void pagerClick(PagerClickEvent pagerClickEvent) {
    getPageCache().put(CURRENT_PAGE_KEY, pagerClickEvent.getCurrentPageIndex() + "");
    getPageCache().put(PAGE_SIZE_KEY, pagerClickEvent.getPageRows() + "");
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    long policyId = getPolicyId();
    if (policyId != 0) {
      DynamicObject labelPolicyDyn = labelPolicyServiceHelper.getPolicy(policyId);
      if (labelPolicyDyn == null || !("0".equals(labelPolicyDyn.getString("worktype")))) {
        this.getView().setVisible(Boolean.FALSE, new String[] {BAR_EXECUTEHIS});
      }
    }
  }
}
