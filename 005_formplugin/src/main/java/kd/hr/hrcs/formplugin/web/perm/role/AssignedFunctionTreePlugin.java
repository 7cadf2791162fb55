/*
 * Drives a field-permission page with a tree of business entities on the left and a grid of fields
 * with "no view" and "no edit" flags on the right. Clicking an entity node loads that entity's
 * settings and shows them in the grid. They come first from a JSON map in the page cache keyed
 * "appId@entityNum", otherwise from the hrcs_userfield record of the current role relation. Flag
 * edits, deleted rows, fields added through a picker list and values from a batch modal are each
 * copied from the grid back into that cache entry, so the cache holds the state of entities that
 * are not on screen. The last focused entity is cached too, so callbacks still know their target
 * after the tree loses focus.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 字段授权树
 */
public class AssignedFunctionTreePlugin extends HRDynamicFormBasePlugin {

  private static final Log LOGGER = LogFactory.getLog(AssignedFunctionTreePlugin.class);
  /**
   * Regex form of the "||" separator, escaped because String.split takes a regular expression; it
   * splits picker primary keys of the form fieldNum||fieldName.
   */
  private static final String FIELD_SEPERATOR = "\\|\\|";
  /**
   * Operation key of the add-field button: beforeDoOperation requires a focused entity for it and
   * afterDoOperation opens the field picker.
   */
  private static final String NEW_ENTRY_FIELD = "selectfields";

  /**
   * Operation key of row deletion; after it runs, the cache entry is rebuilt from the remaining
   * grid rows.
   */
  private static final String DELETE_FIELD_PERM_ENTRY = "delfieldpermentry";
  private static final String BATCHSET_ENTRY_FIELD = "btn_batchset";
  /**
   * Action id by which closedCallBack recognises the closing of the batch-setting modal.
   */
  private static final String CALLBACK_BATCHSET_CHOOSE_FIELD = "callback_batchset_choose_field";
  // 增加字段的回调
  private static final String CALLBACK_CHOOSE_FIELD = "perm_choosefieldpage";
  // 字段列表实体字段
  private static final String FIELD_ENTRY = "list_fieldperm";
  private static final String FIELD_ENTRY_ID = "fieldperm_entryid";
  private static final String FIELD_NUM = "fieldperm_fieldnum";
  private static final String FIELD_NAME = "fieldperm_fieldname";
  /**
   * Grid column holding "1" when the field may not be viewed; while it is "1" the edit column is
   * disabled and forced to "1" as well.
   */
  private static final String NOT_ALLOW_QUERY = "fieldperm_not_allow_query";
  /**
   * Grid column holding "1" when the field may not be edited.
   */
  private static final String NOT_ALLOW_EDIT = "fieldperm_not_allow_edit";
  // 暂存原始的字段数据的原始内容，不做修改，用于判断修改的内容
  private static final String ORIGIN_FIELD_CACHE = "originFieldCache";

  /**
   * Grid column for the entity number, written from each model's entity number when rows are
   * filled.
   */
  protected static final String FIELDPERM_ENTITY = "fieldperm_entity";

  // 字段授权树
  private TreeView fieldPermTree = null;

  // 暂存字段授权的数据
  public static final String FIELD_PERM_CACHE = "fieldPermCache";
  // 分隔实体的标识
  protected static final String ENTITY_INFO_SPLIT = "@";
  // 字段权限树
  protected static final String TREE_FIELDPERM = "tree_fieldperm";

  // 字段树上的焦点
  private String KEY_FIELD_TREE_FOCUSED = "KEY_FIELD_TREE_FOCUSED";

  /**
   * Wires the tree so that every node click reloads the grid for the clicked entity through
   * refreshFiledList.
   */
  @Override
  public void registerListener(EventObject evt) {
    super.registerListener(evt);
    this.getView().getPageCache();
    // 注册事件
    this.fieldPermTree = this.getControl(TREE_FIELDPERM);
    this.fieldPermTree.addTreeNodeClickListener(new TreeNodeClickListener() {
      @Override
      public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        refreshFiledList();
      }
    });
  }

  /**
   * 修改数据时,将修改后的数据 回写到缓存中
   * @param event
   */
  @Override
  public void propertyChanged(PropertyChangedArgs event) {
    String fieldKey = event.getProperty().getName();
    // Only the first entry of the change set is read, so each change is treated as touching a
    // single row.
    int rowIndex = event.getChangeSet()[0].getRowIndex();
    switch (fieldKey) {
      case NOT_ALLOW_QUERY:
        // setEditBtn runs before the cache update so that the forced edit value is already in the
        // grid when the rows are copied to the cache.
        this.setEditBtn(rowIndex);
        // 字段查看状态变更
        this.updateFieldCache(false);
        break;
      case NOT_ALLOW_EDIT:
        // 字段编辑状态变更
        this.updateFieldCache(false);
        break;
    }
  }

  /**
   * 点击操作按钮前的 动作时,若尚未选中业务对象,前端提示需要先选中业务对象
   * @param evt
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
    super.beforeDoOperation(evt);
    String opKey = ((FormOperate) evt.getSource()).getOperateKey();
    if (NEW_ENTRY_FIELD.equals(opKey)) {
      // With the clear flag on, a focus on a non-entity node also empties the grid before the
      // operation is cancelled.
      String[] entityInfo = this.getFocusEntityInfo(TREE_FIELDPERM, true);
      this.checkBeforeShowF7(evt, entityInfo);
    }
  }

  /**
   * 检查是否选中业务实体
   * @param evt
   * @param entityInfo
   */
  private void checkBeforeShowF7(BeforeDoOperationEventArgs evt, String[] entityInfo) {
    // Cancels the operation with a tip when no entity node is focused; getFocusEntityInfo returns
    // either null or a three-element array whose second item is non-null.
    if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
      this.getView().showTipNotification(
        ResManager.loadKDString("请在左侧选择具体的业务对象",
          "AssignedFunctionTreePlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
      evt.setCancel(true);
    }
  }

  /**
   * 显示字段弹出窗 NEW_ENTRY_FIELD,删除字段 DELETE_FIELD_PERM_ENTRY，批量设置 BATCHSET_ENTRY_FIELD
   * 根据按钮名，完成对应的操作
   * @param args
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    String opKey = args.getOperateKey();
    switch (opKey) {
      case NEW_ENTRY_FIELD:
        this.showFieldF7();
        break;
      case DELETE_FIELD_PERM_ENTRY:
        // true passes the clear flag on, so a focus on a non-entity node empties the grid before
        // the cache is written.
        this.updateFieldCache(true);
        break;
      case BATCHSET_ENTRY_FIELD:
        this.setBatchSet();
        break;
    }
  }

  /**
   * 批量设置 是否可编辑 是否可查看
   */
  private void setBatchSet() {
    // 若不存在字段，提示：请添加业务对象的字段
    DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(FIELD_ENTRY);
    // The modal opens only when the grid has rows and at least one of them is selected; otherwise
    // a tip is shown and nothing else happens.
    if (CollectionUtils.isEmpty(fieldEntry)) {
      this.getView().showTipNotification(
        ResManager.loadKDString("请添加业务对象的字段",
          "AssignedFunctionTreePlugin_7", "hrmp-hrcs-formplugin", new Object[0]));
      return;
    }
    EntryGrid entry = (EntryGrid) this.getView().getControl(FIELD_ENTRY);
    if (entry.getSelectRows().length == 0) {
      this.getView().showTipNotification(
        ResManager.loadKDString("请选择业务对象的字段",
          "AssignedFunctionTreePlugin_8", "hrmp-hrcs-formplugin", new Object[0]));
      return;
    }
    // Opens the modal form hrcs_fieldbatchset; its return map is handled in closedCallBack under
    // CALLBACK_BATCHSET_CHOOSE_FIELD.
    FormShowParameter parameter = new FormShowParameter();
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setFormId("hrcs_fieldbatchset");
    parameter.setShowTitle(true);
    parameter.setHasRight(true);
    // 弹窗关闭后回调
    parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_BATCHSET_CHOOSE_FIELD));
    parameter.setCustomParam("ServiceAppId", "hrcs");
    this.getView().showForm(parameter);
  }

  /**
   * 获取当前焦点在节点上的实体信息. 新页面，根据 信息类切换页时，需要重写该方法，获取实体信息
   * @param treeNum
   * @param clearEntryRow
   * @return
   */
  protected String[] getFocusEntityInfo(String treeNum, boolean clearEntryRow) {
    TreeView tv = this.getControl(treeNum);
    String nodeId = tv.getTreeState().getFocusNodeId();
    // An empty focus returns null without touching the grid, unlike a focus on a non-entity node.
    if (HRStringUtils.isEmpty(nodeId)) {
      return null;
    }
    // Only node ids containing "#entity" denote business entities; their app id, number and id are
    // parsed by AllFuncPermTreeUtil and returned as {appId, entityNum, entityId}, or null when the
    // number or app id cannot be parsed.
    if (nodeId.contains("#entity")) {
      String entityId = AllFuncPermTreeUtil.getEntityIdFromNodeId(nodeId);
      String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
      // 对于信息类 业务实体，分类标识位于父节点
      // 该方法为获取 appId 或 信息类分类标识
      String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
      if (Objects.isNull(entityNum) || Objects.isNull(appId)) {
        return null;
      }
      return new String[] {appId, entityNum, entityId};
    } else {
      if (clearEntryRow) {
        // 焦点不在业务实体上时，清空字段列表
        this.clearAllEntryRow();
      }
      return null;
    }
  }

  /**
   * 经过弹窗的回调，更新实体 list_fieldperm
   * @param evt
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    // Dispatches on the action id set when the popup was opened, either the field picker or the
    // batch modal; other ids are ignored.
    String actionId = evt.getActionId();
    if (CALLBACK_CHOOSE_FIELD.equals(actionId)) {
      this.refreshFieldListByF7(evt);
    } else if (CALLBACK_BATCHSET_CHOOSE_FIELD.equals(actionId)) {
      Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
      if (ret == null) {
        return;
      }
      // The modal returns the edit and view flags under "comboedit" and "comboview"; these replace
      // both flags on every selected row.
      String isBanWrite = (String) ret.get("comboedit");
      String isBanRead = (String) ret.get("comboview");
      // 获取当前选择的实体
      String[] entityInfo = this.getFocusEntityInfo(TREE_FIELDPERM, false);
      if (Objects.isNull(entityInfo)) {
        // 若关闭弹窗时，树的焦点被其他控件抢去，则从缓存中获取上一次的焦点
        entityInfo = this.getCacheFieldTreeFocusNode();
        if (Objects.isNull(entityInfo)) {
          return;
        }
      }
      String entityNum = entityInfo[1];
      String appId = entityInfo[0];
      // 获取实体信息对象
      UserRoleFieldPermInfo userRoleFieldPermInfo = this.getFieldPermInfoFromCache(appId, entityNum);
      List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
      EntryGrid entry = (EntryGrid) this.getView().getControl(FIELD_ENTRY);
      // 刷新缓存信息
      fieldPermModelList.clear();
      DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(FIELD_ENTRY);
      int[] selectRows = entry.getSelectRows();
      for (DynamicObject row : fieldEntry) {
        FieldPermModel fieldPermModel = new FieldPermModel();
        fieldPermModel.setEntityNum(entityNum);
        fieldPermModel.setFiledNum(row.getString(FIELD_NUM));
        fieldPermModel.setFiledName(row.getString(FIELD_NAME));
        fieldPermModel.setIsBanWrite(row.getString(NOT_ALLOW_EDIT));
        fieldPermModel.setIsBanRead(row.getString(NOT_ALLOW_QUERY));
        fieldPermModelList.add(fieldPermModel);
      }
      // 批量设置是否可编辑
      for (int idx : selectRows) {
        // Example: with three rows and rows 0 and 2 selected, a return of comboview "1" and
        // comboedit "1" sets both flags on models 0 and 2, while model 1 keeps its grid values.
        FieldPermModel fieldModel = fieldPermModelList.get(idx);
        fieldModel.setIsBanRead(isBanRead);
        fieldModel.setIsBanWrite(isBanWrite);
      }
      // 填充已被授权的字段数据
      this.fillFieldPermListByInfo(userRoleFieldPermInfo);
      if (HRStringUtils.isNotEmpty(entityNum)) {
        this.setFieldPermInfoToCache(appId, entityNum, userRoleFieldPermInfo);
      }
    }
  }

  /**
   * Empties the field grid and syncs the model cache; fillFieldPermListByInfo always calls it
   * first, so rendering replaces rows rather than appending them.
   */
  protected void clearAllEntryRow() {
    this.getModel().deleteEntryData(FIELD_ENTRY);
    this.getModel().updateCache();
  }

  /**
   * 点击 新增 按钮后 弹出字段选择界面前调用的方法,该方法为弹出 显示当前实体的 未被配置的字段列表
   */
  private void showFieldF7() {
    String[] entityInfo = this.getFocusEntityInfo(TREE_FIELDPERM, true);
    if (entityInfo == null) {
      return;
    }
    // 显示字段选择的弹窗
    ListShowParameter fsp = ShowFormHelper.createShowListForm(CALLBACK_CHOOSE_FIELD, true, 0, true);
    // 弹窗关闭后回调
    fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CHOOSE_FIELD));
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCustomParam("paramEntityName", entityInfo[1]);
    fsp.setCustomParam("ServiceAppId", "hrcs");
    fsp.setShowTitle(true);
    fsp.setHasRight(true);
    // 过滤已选中的
    DynamicObjectCollection fieldPermColl = this.getModel().getEntryEntity(FIELD_ENTRY);
    /*
     当前想要配置授权的实体，若该实体已配置了授权，则不包含已配置的字段，该方法为弹出 未被配置的字段列表
     若该实体尚未配置授权，则获取的所有字段都未配置授权
     */
    if (!kd.bos.orm.util.CollectionUtils.isEmpty(fieldPermColl)) {
      // 获取已配置的字段
      List<String> usedFields = fieldPermColl.stream().map(it -> it.getString(FIELD_NUM)).collect(Collectors.toList());
      // Fields already in the grid are excluded by number through a "fieldid not in" filter; with
      // an empty grid no filter is set and all fields are offered.
      fsp.getListFilterParameter().setFilter(new QFilter("fieldid", "not in", usedFields));
    }
    this.getView().showForm(fsp);
  }

  /**
   * @param evt 弹窗关闭之后获取返回的选中的数据之后对选中的字段进行缓存，再进行页面更新
   */
  private void refreshFieldListByF7(ClosedCallBackEvent evt) {
    ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
    IDataModel model = this.getModel();
    // A null return leaves both the grid and the cache unchanged.
    if (returnData == null) {
      return;
    }
    // 构造的新的缓存信息
    List<FieldPermModel> fieldPermModelList = Lists.newArrayListWithCapacity(16);
    // 原有的缓存信息
    DynamicObjectCollection selectedCol = model.getEntryEntity(FIELD_ENTRY);
    // 遍历 实体信息 用于构造新的缓存信息
    for (DynamicObject selectDy : selectedCol) {
      // Existing grid rows are copied first, so the rebuilt list keeps their order and flags and
      // new fields are appended after them.
      FieldPermModel fieldPermModel = new FieldPermModel();
      fieldPermModel.setFiledName(selectDy.getString(FIELD_NAME));
      fieldPermModel.setEntityNum(selectDy.getString("fieldperm_entity.number"));
      fieldPermModel.setFiledNum(selectDy.getString(FIELD_NUM));
      fieldPermModel.setIsBanRead(selectDy.getString(NOT_ALLOW_QUERY));
      fieldPermModel.setIsBanWrite(selectDy.getString(NOT_ALLOW_EDIT));
      fieldPermModelList.add(fieldPermModel);
    }
    // 之前已经存在的字段的编号，根据编号过滤添加的字段
    Set<String> selectedNumSet =
      selectedCol.stream().map(dy -> dy.getString(FIELD_NUM)).collect(Collectors.toSet());
    // 获取当前选择的实体
    String[] entityInfo = this.getFocusEntityInfo(TREE_FIELDPERM, true);
    // 选中的字段
    for (ListSelectedRow row : returnData) {
      // 选中行的主键
      String longStrId = row.getPrimaryKeyValue().toString();
      // 根据主键拿到编号与名称
      String[] longStrSplit = longStrId.split(FIELD_SEPERATOR);
      String fieldNum = longStrSplit[0];
      String fieldName = longStrSplit[1];
      FieldPermModel fieldPermModel = new FieldPermModel();
      // 判断 已存在的字段，是否包含新增的字段
      if (selectedNumSet.contains(fieldNum)) {
        continue;
      }
      fieldPermModel.setEntityNum(entityInfo[1]);
      fieldPermModel.setFiledName(fieldName);
      fieldPermModel.setFiledNum(fieldNum);
      // 是否可查看，默认不可查看
      fieldPermModel.setIsBanRead("1");
      // 是否可编辑，默认不可编辑
      fieldPermModel.setIsBanWrite("1");
      // New fields start with both flags "1", meaning neither viewable nor editable until changed.
      fieldPermModelList.add(fieldPermModel);
    }
    // 更新缓存信息
    UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
    // Flag false makes fillFieldPermListByInfo render the list; this new info object replaces the
    // cached one for the entity.
    userRoleFieldPermInfo.setEmptyFlag(false);
    userRoleFieldPermInfo.setFieldPermModelList(fieldPermModelList);
    // 填充已被授权的字段数据
    this.fillFieldPermListByInfo(userRoleFieldPermInfo);
    if (entityInfo != null) {
      // 重新设置缓存
      this.setFieldPermInfoToCache(entityInfo[0], entityInfo[1], userRoleFieldPermInfo);
    }
  }

  /**
   * 将当前焦点的节点信息 缓存到上下文中
   * @param focusEntityInfo
   */
  private void cacheFieldTreeFocusNode(String[] focusEntityInfo) {
    // Stored as "appId@entityNum"; getCacheFieldTreeFocusNode splits on the same "@" to get the
    // two-element array back.
    String cacheValue = focusEntityInfo[0] + ENTITY_INFO_SPLIT + focusEntityInfo[1];
    this.getView().getPageCache().put(KEY_FIELD_TREE_FOCUSED, cacheValue);
  }

  /**
   * 获取缓存的节点焦点信息
   * @return
   */
  private String[] getCacheFieldTreeFocusNode() {
    String cacheValue = this.getView().getPageCache().get(KEY_FIELD_TREE_FOCUSED);
    // Returns null when no entity node has been focused on this page yet, which makes the callers
    // return early.
    if (HRStringUtils.isEmpty(cacheValue)) {
      return null;
    }
    return cacheValue.split(ENTITY_INFO_SPLIT);
  }

  /**
   * 当前节点 获取焦点后触发的 事件：刷新右侧授权字段列表
   */
  private void refreshFiledList() {
    String[] entityInfo = this.getFocusEntityInfo(TREE_FIELDPERM, true);
    // Non-entity nodes clear the grid and stop here, so focus is cached only for entity nodes.
    if (entityInfo == null) {
      return;
    }
    // 缓存焦点
    this.cacheFieldTreeFocusNode(entityInfo);
    String appId = entityInfo[0];
    String entityNum = entityInfo[1];
    UserRoleFieldPermInfo userRoleFieldPermInfo =
      this.getFieldPermInfoFromCache(appId, entityNum); // 判断当前权限组缓存
    // 如果页面缓存没有，则拉取数据库信息
    if (userRoleFieldPermInfo.isEmptyFlag()) {
      // The empty flag means there is no cached entry for this key, so the database is read only
      // then; edits already held in the cache are kept when a node is visited again.
      userRoleFieldPermInfo = this.getFieldPermInfoFromData(appId, entityNum);
      // 记录初始化的原始数据，用于后续判断数据是否有更新
      this.setFieldPermInfoToOriginCache(appId, entityNum, userRoleFieldPermInfo);
      // 初始化页面缓存
      this.setFieldPermInfoToCache(appId, entityNum, userRoleFieldPermInfo);
    }
    // 填充已被授权的字段数据
    this.fillFieldPermListByInfo(userRoleFieldPermInfo);
  }

  /**
   * 设置原始信息缓存
   * @param appId
   * @param entityNum
   * @param userRoleFieldPermInfo
   */
  private void setFieldPermInfoToOriginCache(String appId, String entityNum,
      UserRoleFieldPermInfo userRoleFieldPermInfo) {
    String fieldPermInfoMapKey = appId + ENTITY_INFO_SPLIT + entityNum;
    // 放入初始化的原始数据到原始缓存中
    String currentCacheJson = this.getPageCache().get(ORIGIN_FIELD_CACHE);
    Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap =
      FieldPermInfoJsonUtil.fromJsonStr(currentCacheJson);
    userRoleFieldPermInfoMap.put(fieldPermInfoMapKey, userRoleFieldPermInfo);
    getPageCache().put(ORIGIN_FIELD_CACHE,
      SerializationUtils.toJsonString(userRoleFieldPermInfoMap));
  }

  /**
   * 从页面缓存获取字段授权的相关信息
   * @param appId
   * @param entityNum
   * @return
   */
  protected UserRoleFieldPermInfo getFieldPermInfoFromCache(String appId, String entityNum) {
    String jsonStr = this.getPageCache().get(FIELD_PERM_CACHE);
    UserRoleFieldPermInfo fieldPermInfo;
    // Without any cached JSON a new info flagged empty is returned; otherwise the entry for
    // appId@entityNum, falling back to a new UserRoleFieldPermInfo(true) when the key is absent.
    if (StringUtils.isEmpty(jsonStr)) {
      fieldPermInfo = new UserRoleFieldPermInfo();
      fieldPermInfo.setEmptyFlag(true);
    } else {
      Map<String, UserRoleFieldPermInfo> fieldPermInfoMap =
        FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
      String fieldPermInfoMapKey = appId + ENTITY_INFO_SPLIT + entityNum;
      // 若无当前权限组的权限信息，则返回空的权限信息
      fieldPermInfo = fieldPermInfoMap.getOrDefault(fieldPermInfoMapKey,
          new UserRoleFieldPermInfo(true));
    }
    return fieldPermInfo;
  }

  /**
   * 从后台获取数据 填充缓存 给字段列表赋值
   * @param appId
   * @param entityNum
   * @return
   */
  protected UserRoleFieldPermInfo getFieldPermInfoFromData(String appId, String entityNum) {
    // 从后台获取数据 初始化数据
    UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
    // Flag false means the result counts as loaded even when no record exists, so the grid then
    // shows no rows rather than being treated as unloaded.
    userRoleFieldPermInfo.setEmptyFlag(false);
    List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
    // 获取当前权限组
    Object userRoleRelateId = this.getUserRoleRelateId();
    // 当前实体
    String[] entityInfo = this.getFocusEntityInfo(TREE_FIELDPERM, true);
    if (entityInfo == null) {
      return userRoleFieldPermInfo;
    }
    // 从数据库拿到已授权的字段
    HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
    // 过滤条件为 实体信息 为当选实体  实体实例信息 为当前权限组
    QFilter qFilter = new QFilter("userrolerealt", "=", PermRoleUtil.str2LongWithDefValue((String) userRoleRelateId, 0L))
      .and(new QFilter("entitytype", "=", entityNum))
      .and(new QFilter("app", "=", appId));

    String queryFields = "id, entryentity, entryentity.id, entryentity.fieldname, "
      + "entryentity.isbanread, entryentity.isbanwrite";
    DynamicObject userFieldDy = userFieldHelper.queryOne(queryFields, new QFilter[] {qFilter});
    // No record means no field is configured yet for this entity, and the empty list is returned.
    if (userFieldDy == null) {
      // 返回空的数据
      return userRoleFieldPermInfo;
    }
    // 获取全部字段信息
    Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
    userRoleFieldPermInfo.setId(userFieldDy.getLong("id"));
    DynamicObjectCollection userFieldEntry = userFieldDy.getDynamicObjectCollection("entryentity");
    for (DynamicObject userFieldRow : userFieldEntry) {
      FieldPermModel fieldPermModel = new FieldPermModel();
      fieldPermModel.setRoleFieldId(userRoleRelateId);
      // The stored entry id is carried into the grid's fieldperm_entryid column by
      // fillFieldPermListByInfo.
      fieldPermModel.setEntryId(userFieldRow.get("id"));
      String fieldName = userFieldRow.getString("fieldname");
      fieldPermModel.setFiledNum(fieldName);
      fieldPermModel.setFiledName(fieldMap.get(fieldName));
      fieldPermModel.setIsBanRead(userFieldRow.getString("isbanread"));
      fieldPermModel.setIsBanWrite(userFieldRow.getString("isbanwrite"));
      // 赋值
      fieldPermModelList.add(fieldPermModel);
    }
    return userRoleFieldPermInfo;
  }

  protected Object getUserRoleRelateId() {
    // Reads the role relation id from the custom parameters the page was opened with; being
    // protected, subclasses may supply it differently.
    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
    return params.get("userRoleRelateId");
  }

  /**
   * 根据焦点，记录下来焦点对应的实体数据到Cache
   * appId 与 entityNum 拼接为键
   * @param appId
   * @param entityNum
   * @param userRoleFieldPermInfo
   */
  private void setFieldPermInfoToCache(String appId, String entityNum,
      UserRoleFieldPermInfo userRoleFieldPermInfo) {
    // Same key format as the focus cache and the origin cache, so the three stay aligned per app
    // and entity.
    String fieldPermInfoMapKey = appId + ENTITY_INFO_SPLIT + entityNum;
    String jsonStr = this.getPageCache().get(FIELD_PERM_CACHE);
    Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap =
      FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
    userRoleFieldPermInfoMap.put(fieldPermInfoMapKey, userRoleFieldPermInfo);
    this.getPageCache().put(FIELD_PERM_CACHE, SerializationUtils.toJsonString(userRoleFieldPermInfoMap));
  }

  /**
   * 填充 字段权限列表 公用方法
   * @param userRoleFieldPermInfo
   */
  protected void fillFieldPermListByInfo(UserRoleFieldPermInfo userRoleFieldPermInfo) {
    // Clearing first means an info flagged empty leaves the grid without rows.
    this.clearAllEntryRow();
    if (userRoleFieldPermInfo.isEmptyFlag()) {
      // 缓存为空 删除列表属性
      return;
    }
    // 缓存不为空 回显数据到列表中
    List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
    IDataModel model = getModel();
    model.getEntryEntity(FIELD_ENTRY);
    if (fieldPermModelList.size() > 0) {
      // Rows are created in one batch and filled between beginInit and endInit, so loading values
      // happens in the model's init mode rather than as field edits handled by propertyChanged.
      model.beginInit();
      model.batchCreateNewEntryRow(FIELD_ENTRY, fieldPermModelList.size());
      for (int index = 0; index < fieldPermModelList.size(); index++) {
        FieldPermModel fieldPermModel = fieldPermModelList.get(index);
        model.setValue(FIELDPERM_ENTITY, fieldPermModel.getEntityNum(), index);
        model.setValue(FIELD_ENTRY_ID, fieldPermModel.getEntryId(), index);
        model.setValue(FIELD_NAME, fieldPermModel.getFiledName(), index);
        model.setValue(FIELD_NUM, fieldPermModel.getFiledNum(), index);
        // 是否可查看、编辑
        String isBanRead = fieldPermModel.getIsBanRead();
        String isBanWrite = fieldPermModel.getIsBanWrite();
        model.setValue(NOT_ALLOW_QUERY, isBanRead, index);
        model.setValue(NOT_ALLOW_EDIT, isBanWrite, index);
        // Same rule as setEditBtn: a field that may not be viewed has its edit column locked.
        if(Objects.equals(isBanRead, "1")){
          this.getView().setEnable(Boolean.FALSE, index, new String[] {NOT_ALLOW_EDIT});
        }
      }
      model.endInit();
    }
    // Pushes the rebuilt rows to the client grid.
    getView().updateView(FIELD_ENTRY);
  }

  /**
   * 根据字段列表的当前内容更新当前实体的字段授权缓存
   * @param clearEntryRow
   */
  private void updateFieldCache(boolean clearEntryRow) {
    // The clear flag is passed through: true after a row deletion, false after a flag edit.
    String[] entityInfo = this.getFocusEntityInfo(TREE_FIELDPERM, clearEntryRow);
    // 树的焦点丢失时，从缓存中获取上一次的焦点
    if (Objects.isNull(entityInfo)) {
      entityInfo = this.getCacheFieldTreeFocusNode();
      if (Objects.isNull(entityInfo)) {
        return;
      }
    }
    String appId = entityInfo[0];
    String entityNum = entityInfo[1];
    // 从缓存中更新数据
    UserRoleFieldPermInfo userRoleFieldPermInfo = this.getFieldPermInfoFromCache(appId, entityNum);
    List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
    // The cached list is emptied and refilled from the grid, so the grid's rows, order and flags
    // replace the entity's cached entry.
    fieldPermModelList.clear();
    DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(FIELD_ENTRY);
    for (DynamicObject row : fieldEntry) {
      FieldPermModel fieldPermModel = new FieldPermModel();
      fieldPermModel.setEntityNum(entityNum);
      fieldPermModel.setFiledNum(row.getString(FIELD_NUM));
      fieldPermModel.setFiledName(row.getString(FIELD_NAME));
      fieldPermModel.setIsBanRead(row.getString(NOT_ALLOW_QUERY));
      fieldPermModel.setIsBanWrite(row.getString(NOT_ALLOW_EDIT));
      fieldPermModelList.add(fieldPermModel);
    }
    setFieldPermInfoToCache(appId, entityNum, userRoleFieldPermInfo);
  }

  /**
   * 设置当前行的 不可编辑 是否可以更改
   * @param rowIndex
   */
  private void setEditBtn(int rowIndex) {
    String value = (String) this.getModel().getValue(NOT_ALLOW_QUERY, rowIndex);
    // Both branches set edit to "1" and differ only in whether the edit column stays enabled.
    // Example: unticking no-view gives "0", so edit resets to "1" and may then be unticked;
    // ticking gives "1" and locks edit at "1".
    if (HRStringUtils.equals(value, "0")) {//可查看不可编辑
      this.getModel().setValue(NOT_ALLOW_EDIT, "1", rowIndex);
      //是否可以编辑
      this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {NOT_ALLOW_EDIT});
    } else {
      //是否可以编辑
      this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {NOT_ALLOW_EDIT});
      this.getModel().setValue(NOT_ALLOW_EDIT, "1", rowIndex);
    }
  }
}
