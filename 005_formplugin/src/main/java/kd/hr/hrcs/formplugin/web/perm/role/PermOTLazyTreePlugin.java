/*
 * Drives a form where the user picks organization or team nodes from a lazily loaded tree and
 * keeps those picks in step with the "entryentity" grid of selected rows. On new data it takes the
 * structure project id from the text after the last '#' of the "htmlControlKey" custom parameter.
 * It then looks up that project's rely-on project and team type, and caches the struct id list,
 * rely-on id, rely-on map, custom flag and company-name flag in the page cache, where later
 * handlers read them back. Checking or unchecking tree nodes inserts or deletes grid rows,
 * optionally for every descendant. The grid search filters a JSON snapshot kept under
 * "originalEntryValue", which the check, uncheck, delete and property-change handlers keep
 * updated. The preview actions open a modal form with the chosen rows serialized as JSON.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTSearchTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.hr.hrcs.common.model.PermTreeNode;

/**
 * 组织团队数据维度（树界面）
 */
@ExcludeFromJacocoGeneratedReport
public class PermOTLazyTreePlugin extends HRDynamicFormBasePlugin implements
    IDataModelChangeListener, TreeNodeQueryListener, TreeNodeCheckListener, SearchEnterListener {

  private static final Log LOGGER = LogFactory.getLog(PermOTLazyTreePlugin.class);
  /**
   * Page cache key for the custom flag of the project's team type, stored as "1" or "0"; it
   * defaults to "0".
   */
  private static final String KEY_STRUCT_IS_CUSTOM = "isCustomStructKey";
  /**
   * Page cache key for the comma-separated struct project ids: the form's own id, followed by its
   * rely-on project id when one exists.
   */
  private static final String KEY_STRUCT = "structKey";
  /**
   * Page cache key for the rely-on project id, or HRCSBaseConstants.LONG_MINUS_ONE when the
   * project has none or was not found.
   */
  private static final String KEY_STRUCT_RELY_ON = "structRelyOnKey";
  /**
   * Page cache key for a JSON map from struct project id to rely-on project id as a string; the
   * form's own id maps to null when it relies on nothing.
   */
  private static final String KEY_STRUCT_RELY_ON_MAP = "structRelyOnKeyMap";
  /**
   * Form id opened in a modal by showPreviewForm for both single-row and whole-grid previews.
   */
  private static final String PREVIEW_FORM = "hrcs_ottreepreview";
  /**
   * Maximum number of descendants that may be added in one check with include-sub on; 5000 passes,
   * 5001 is refused with an error.
   */
  private static final int THRESHOLD = 5000;

  @Override
  public void registerListener(EventObject evt) {
    super.registerListener(evt);
    // This one handler object serves several events: clicks on btnok, clearall and previewall,
    // which click tells apart by control key; tree check and lazy-load events; and Enter in both
    // search boxes, which search tells apart by source key.
    Button btnOk = getControl("btnok");
    btnOk.addClickListener(this);
    TreeView treeview = getControl("treeview");
    treeview.addTreeNodeCheckListener(this);
    treeview.addTreeNodeQueryListener(this);
    Label label = getControl("clearall");
    label.addClickListener(this);
    Label previewAll = getControl("previewall");
    previewAll.addClickListener(this);
    Search search = getView().getControl("searchap");
    search.addEnterListener(this);
    Search entrySearch = getView().getControl("entrysearchap");
    entrySearch.addEnterListener(this);
  }

  @Override
  public void afterCreateNewData(EventObject evt) {
    super.afterCreateNewData(evt);
    // Order matters: initTree reads KEY_STRUCT_IS_CUSTOM and initEntry reads KEY_STRUCT, and both
    // keys are written only by initRelyOnStructProject, so it must run first.
    initRelyOnStructProject();
    initTree();
    initEntry();
  }

  private void initRelyOnStructProject() {
    String controlKey = (String) this.getView().getFormShowParameter()
        .getCustomParam("htmlControlKey");
    // The struct project id is whatever follows the last '#', so "dim#123" gives "123". A key
    // without '#' yields the whole string, because lastIndexOf returns -1.
    String struct = controlKey.substring(controlKey.lastIndexOf("#") + 1);
    Map<String, String> structRelyOnMap = new HashMap<>();
    // The own id starts mapped to null, so icon lookups for nodes of this project find an empty
    // value and get the entity icon.
    structRelyOnMap.put(struct, null);
    String isCustom = "0";
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
    DynamicObject item = serviceHelper.queryOne("relyonstructproject.id,otclassify.teamtype.id",
        new QFilter[] {new QFilter("id", "=", Long.valueOf(Long.parseLong(struct)))});
    Long relyOnStructProject = HRCSBaseConstants.LONG_MINUS_ONE;
    if (null != item) {
      long relyOnId = item.getLong("relyonstructproject.id");
      // A rely-on id of 0 means none. With struct "123" relying on 456, the cached struct becomes
      // "123,456", the map becomes {"123":"456"}, and the rely-on key holds 456.
      if (relyOnId != 0) {
        structRelyOnMap.put(struct, String.valueOf(item.getLong("relyonstructproject.id")));
        struct += "," + item.getLong("relyonstructproject.id");
        relyOnStructProject = item.getLong("relyonstructproject.id");
      }

      // The team type's iscustom value decides the custom flag. When the type row or its value is
      // missing, isCustom stays "0" and an info line is logged.
      long teamTypeId = item.getLong("otclassify.teamtype.id");
      HRBaseServiceHelper teamTypeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
      DynamicObject teamType = teamTypeServiceHelper.queryOne("iscustom",
          new QFilter[] {new QFilter("id", "=", Long.valueOf(teamTypeId))});
      if (null != teamType && HRStringUtils.isNotEmpty(teamType.getString("iscustom"))) {
        isCustom = teamType.getString("iscustom");
      } else {
        LOGGER.info("Can not get iscustom property with team type id: {}.", teamTypeId);
      }
    }

    // These writes also happen when the project row is not found; the defaults are then cached:
    // the struct alone, rely-on -1 and custom "0".
    this.getPageCache().put(KEY_STRUCT_IS_CUSTOM, isCustom);
    this.getPageCache().put(KEY_STRUCT, struct);
    this.getPageCache().put(KEY_STRUCT_RELY_ON, String.valueOf(relyOnStructProject));
    this.getPageCache().put(KEY_STRUCT_RELY_ON_MAP, SerializationUtils.toJsonString(structRelyOnMap));
  }

  private void initTree() {
    String controlKey = (String) this.getView().getFormShowParameter()
        .getCustomParam("htmlControlKey");
    String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
    boolean isCustomProjectStruct = HRStringUtils.equals("1",
        this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
    // The root is built for this single project only. The search path later rebuilds it for the
    // whole struct list with the second argument false.
    PermTreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(
        Lists.newArrayList(Long.parseLong(structProjectId)), true, isCustomProjectStruct, this.getView());
    // A root with an empty id stops setup here. Neither rootNode nor showCompanyName is cached, so
    // later reads of showCompanyName do not equal "1" and count as false.
    if (HRStringUtils.isEmpty(rootNode.getId())) {
      return;
    }
    Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
    // The "cpn" metadata of the tree is set to false before nodes are added; search sets it again
    // before rebuilding.
    treeProMap.put("cpn", Boolean.FALSE);
    this.getView().updateControlMetadata("treeview", treeProMap);
    TreeView treeview = (TreeView) this.getView().getControl("treeview");
    treeview.addNode(rootNode);
    treeview.expand(rootNode.getId());
    List<Long> selectedOrgIds = new ArrayList<>();
    // Preselected ids come from one of two places: the "checkValue" JSON parameter when
    // customCheckValue is "1", otherwise the helper's default lookup from the view.
    boolean customCheckValue = HRStringUtils.equals("1",
        (String) this.getView().getFormShowParameter().getCustomParam("customCheckValue"));
    if (customCheckValue) {
      JSONObject jsonValue =
          (JSONObject) this.getView().getFormShowParameter().getCustomParam("checkValue");
      selectedOrgIds = PermOTLazyTreeCommonHelper.getSelectedOrgIds(this.getView(), jsonValue);
    } else {
      selectedOrgIds = PermOTLazyTreeCommonHelper.getSelectedOrgIds(this.getView());
    }
    // Only the root is checked here. Its children are checked as they lazily load in
    // handleQueryTreeNodeChildren, and checkNodesWithoutChild leaves descendants untouched.
    if (selectedOrgIds.contains(Long.parseLong(rootNode.getId()))) {
      treeview.checkNodesWithoutChild(Lists.newArrayList(rootNode));
    }

    String showCompanyName = "0";
    HRBaseServiceHelper structProject = new HRBaseServiceHelper("haos_structure");
    // The company-name flag is "1" only when a haos_structure row has this id, the id is not 1010,
    // and its otclassify equals 1010; any other case leaves it "0".
    DynamicObject item = structProject.queryOne("id",
        new QFilter[] {new QFilter("id", "=", Long.valueOf(Long.parseLong(structProjectId))), new QFilter("id", "!=", 1010L),
            new QFilter("otclassify", "=", 1010L)});
    if (null != item) {
      showCompanyName = "1";
    }

    this.getPageCache().put("rootNode", SerializationUtils.toJsonString(rootNode));
    this.getPageCache().put("showCompanyName", showCompanyName);
  }

  private void initEntry() {
    String suffix = ResManager.loadKDString("下级", "PermOTLazyTreePlugin_1",
        "hrmp-hrcs-formplugin");
    EntryGrid grid = this.getControl("entryentity");
    // Holds one id, or two when a rely-on project exists, as cached by initRelyOnStructProject.
    List<Long> struct = Arrays.stream(this.getPageCache()
        .get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
    // The rows come back ordered by id descending, so items[0] is the row with the larger id and
    // items[1] the smaller.
    DynamicObject[] items = serviceHelper.query("id,name",
        new QFilter[] {new QFilter("id", "in", struct)}, "id desc");
    // There are three layouts. With two ids and two rows found, both column headers and tips are
    // set, and the admincontainssub tip names both projects. With two ids but fewer rows, or with
    // one id, only includesub is labelled and admincontainssub is hidden.
    if (struct.size() > 1) {
      if (items.length > 1) {
        // Each header is a project name followed by the localized "下级" suffix.
        grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
        grid.setColumnProperty("admincontainssub", "header", items[1].getString("name") + suffix);
        // Tips are set through anonymous Tips subclasses whose instance initializer fills in the
        // type and a localized, formatted content string.
        grid.setColumnProperty("includesub", "tips", new Tips() {
          private static final long serialVersionUID = -3196037191318674525L;

          {
            setType("text");
            setContent(new LocaleString(String.format(ResManager.loadKDString(
                "开启：根据所选组织，获取下级【%1$s】的数据，当新增下级组织时，自动拥有新增组织权限；\n关闭：不包含下级【%1$s】；",
                "PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin"), items[0].getString("name"))));
          }
        });
        grid.setColumnProperty("admincontainssub", "tips", new Tips() {
          private static final long serialVersionUID = -7052414222862147254L;

          {
            setType("text");
            // In this format string %1$s is items[1]'s name and %2$s is items[0]'s name, so the
            // argument order matters.
            setContent(
                new LocaleString(String.format(ResManager.loadKDString(
                    "开启：获取当前组织和下级【%1$s】的直属【%2$s】数据；\n关闭：获取当前组织直属的【%2$s】数据；",
                    "PermOTLazyTreePlugin_2", "hrmp-hrcs-formplugin"), items[1].getString("name"),
                    items[0].getString("name"))));
          }
        });
      } else {
        grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
        grid.setColumnProperty("admincontainssub", "visible", false);
        grid.setColumnProperty("includesub", "tips", new Tips() {
          private static final long serialVersionUID = 5048570691430873480L;

          {
            setType("text");
            setContent(new LocaleString(String.format(ResManager.loadKDString(
                "开启：根据所选组织，获取下级【%1$s】的数据，当新增下级组织时，自动拥有新增组织权限；\n关闭：不包含下级【%1$s】；",
                "PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin"), items[0].getString("name"))));
          }
        });
      }
    } else {
      grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
      grid.setColumnProperty("admincontainssub", "visible", false);
      grid.setColumnProperty("includesub", "tips", new Tips() {
        private static final long serialVersionUID = 8648282441790341334L;

        {
          setType("text");
          setContent(
              new LocaleString(String.format(ResManager.loadKDString(
                  "开启：根据所选组织，获取下级【%1$s】的数据，当新增下级组织时，自动拥有新增组织权限；\n关闭：不包含下级【%1$s】；",
                  "PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin"), items[0].getString("name"))));
        }
      });
    }
  }

  // 树懒加载
  @Override
  public void queryTreeNodeChildren(TreeNodeEvent evt) {
    // Called when the user expands a node; the event's node id is the parent whose children are
    // loaded.
    handleQueryTreeNodeChildren((String) evt.getNodeId());
  }

  /**
   * 处理树子节点查询
   *
   * @param parentNodeId 父节点ID
   */
  private void handleQueryTreeNodeChildren(String parentNodeId) {
    // Every cached setting is read back here, so this method depends on afterCreateNewData having
    // filled the page cache first.
    boolean isCustomProjectStruct = HRStringUtils.equals("1",
        this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
    // Node ids are numeric strings; a non-numeric id would make parseLong throw.
    Long adminOrgId = Long.parseLong(parentNodeId);
    Map<String, String> structRelyOnMap =
        SerializationUtils.fromJsonString(this.getPageCache().get(KEY_STRUCT_RELY_ON_MAP),
            Map.class);
    List<Long> struct = Arrays.stream(this.getPageCache()
        .get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
    Long relyOnStruct = Long.parseLong(this.getPageCache().get(KEY_STRUCT_RELY_ON));
    boolean showCompanyName = HRStringUtils.equals("1",
        this.getPageCache().get("showCompanyName"));
    // The helper returns the children of the parent within the cached struct list, each carrying a
    // leaf flag, a permission flag, a long number and its struct project.
    List<OrgTeamTreeBean> orgBeanList = PermLazyOTTreeHelper.getHasAdminPermOrgList(adminOrgId,
        struct, relyOnStruct, isCustomProjectStruct, showCompanyName);
    List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(orgBeanList.size());
    for (OrgTeamTreeBean orgBean : orgBeanList) {
      PermTreeNode node =
          new PermTreeNode(parentNodeId, orgBean.getId().toString(), orgBean.getName());
      node.setLeaf(orgBean.isLeaf());
      // Non-leaf nodes get an empty, non-null children list, while leaves keep none.
      if (!orgBean.isLeaf()) {
        node.setChildren(Lists.newArrayList());
      }
      // Nodes whose bean reports no permission are added disabled.
      node.setDisabled(!orgBean.isHasPerm());
      node.setLongNumber(orgBean.getStructLongNumber());
      // 设置树形图标
      node.setIcon(HRStringUtils.isNotEmpty(structRelyOnMap.get(String.valueOf(orgBean.getStructProject()))) ?
          "kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
      treeNodeList.add(node);
    }
    TreeView treeView = (TreeView) this.getControl("treeview");
    treeView.addNodes(treeNodeList);
    // 根据已选择的dim分录赋初始选中
    List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(this.getView());
    List<TreeNode> checkedNodes = Lists.newArrayListWithCapacity(16);
    for (TreeNode node : treeNodeList) {
      if (selectedOrgIds.contains(Long.parseLong(node.getId()))) {
        checkedNodes.add(node);
      }
    }
    treeView.checkNodesWithoutChild(checkedNodes);
  }

  @Override
  public void beforeBindData(EventObject evt) {
    super.beforeBindData(evt);
    // Runs during binding, after afterCreateNewData has cached the flags read here.
    boolean isCustomProjectStruct = HRStringUtils.equals("1",
        this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
    String controlKey = (String) this.getView().getFormShowParameter()
        .getCustomParam("htmlControlKey");
    String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
    boolean showCompanyName = HRStringUtils.equals("1",
        this.getPageCache().get("showCompanyName"));
    // The helper supplies the beans for orgs already selected before the form opened; an empty
    // result leaves the grid untouched.
    List<OrgTeamTreeBean> selectedOrgInfos =
        PermOTLazyTreeCommonHelper.buildEntryData(this.getView(), structProjectId,
            isCustomProjectStruct, showCompanyName);
    int size = selectedOrgInfos.size();
    if (size > 0) {
      this.getModel().beginInit();
      // The returned indexes are used both as grid rows and as positions in selectedOrgInfos. This
      // assumes an empty grid, so the indexes run 0 to size-1 and line up with the list.
      int[] index = this.getModel().batchCreateNewEntryRow("entryentity", size);
      for (int value : index) {
        OrgTeamTreeBean orgBean = selectedOrgInfos.get(value);
        this.getModel().setValue("id", orgBean.getId().toString(), value);
        this.getModel().setValue("name", orgBean.getName(), value);
        this.getModel().setValue("number", orgBean.getNumber(), value);
        // The classify and the struct project are each written twice, once to the reference field
        // and once to the plain id field that later code reads.
        this.getModel().setValue("currentotclassify", orgBean.getCurrentClassify(), value);
        this.getModel().setValue("currentotclassifyid", orgBean.getCurrentClassify(), value);
        this.getModel().setValue("currentstructproject", orgBean.getStructProject(), value);
        this.getModel().setValue("currentstructprojectid", orgBean.getStructProject(), value);
        // haschildren is the negation of the bean's leaf flag.
        this.getModel().setValue("haschildren", !orgBean.isLeaf(), value);
        this.getModel().setValue("includesub", orgBean.isIncludesub(), value);
        this.getModel().setValue("admincontainssub", orgBean.isIncludeSubAdminOrg(), value);
      }
      this.getModel().endInit();
      this.getView().updateView("entryentity");
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Switches the grid's column resize mode to "preset" once binding is done.
    Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
    map.put("columnResizeMode", "preset");
    this.getView().updateControlMetadata("entryentity", map);
  }

  /**
   * A pre-order walk that puts each node under its id in an insertion-ordered map. A repeated id
   * keeps its first position but takes the later node as its value. A null root, as from an empty
   * search, leaves the map empty.
   */
  private void flatTree(TreeNode rootNode, LinkedHashMap<String, TreeNode> result) {
    if (rootNode == null) {
      return;
    }
    result.put(rootNode.getId(), rootNode);
    List<TreeNode> children = rootNode.getChildren();
    if (CollectionUtils.isEmpty(children)) {
      return;
    }
    for (TreeNode child : children) {
      flatTree(child, result);
    }
  }

  /**
   * 操作结束
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs evt) {
    super.afterDoOperation(evt);
    Map<String, String> structRelyOnMap =
        SerializationUtils.fromJsonString(this.getPageCache().get(KEY_STRUCT_RELY_ON_MAP),
            Map.class);
    String operationKey = evt.getOperateKey();
    // delete removes the grid's current row, unchecks its tree node, and drops the same id from
    // the snapshot.
    if (HRStringUtils.equals("delete", operationKey)) {
      // 删除已选组织分录行
      EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
      // The selected rows are captured before the deletion and reapplied afterwards, with the last
      // selected index as the focused row.
      int[] selectedRows = entryGrid.getSelectRows();
      // The row removed is the model's current row, not the selected rows captured above.
      int index = this.getModel().getEntryCurrentRowIndex("entryentity");
      String id = (String) this.getModel().getValue("id", index);
      TreeView treeView = (TreeView) this.getControl("treeview");
      treeView.uncheckNode(id);
      this.getModel().deleteEntryRow("entryentity", index);
      // 选中删除后的最下一行
      entryGrid.selectRows(selectedRows, selectedRows[selectedRows.length - 1]);
      // The snapshot is updated only when one exists. Without this step, the deleted row would
      // come back on the next entry search or on OK.
      if (hasMemoryEntry()) {
        List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance()
            .getMemoryEntry(this.getView());
        memoryEntry.removeIf(model -> HRStringUtils.equals(id, model.getId()));
        this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
      }
    } else if (HRStringUtils.equals("preview", operationKey)) {
      int index = this.getModel().getEntryCurrentRowIndex("entryentity");
      List<Map<String, String>> list = new ArrayList<Map<String, String>>() {
        private static final long serialVersionUID = -6941814541571532482L;

        {
          add(new HashMap<String, String>() {
            private static final long serialVersionUID = 359024026100926335L;

            {
              put("nodeId", (String) PermOTLazyTreePlugin.this.getModel().getValue("id", index));
              put("nodeName", (String) PermOTLazyTreePlugin.this.getModel().getValue("name", index));
              // nodeType carries the row's classify id as a string.
              put("nodeType",
                  String.valueOf(PermOTLazyTreePlugin.this.getModel().getValue("currentotclassifyid", index)));
              // 设置树形图标
              put("nodeIcon", HRStringUtils.isNotEmpty(
                      structRelyOnMap.get(String.valueOf(PermOTLazyTreePlugin.this.getModel().getValue(
                            "currentstructprojectid", index)))) ?
                  "kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
              // The booleans are sent as "1" or "0"; a null haschildren value would fail on
              // unboxing.
              put("hasChildren",
                  (Boolean) PermOTLazyTreePlugin.this.getModel().getValue("haschildren", index) ? "1" : "0");
              put("otSub",
                  (Boolean) PermOTLazyTreePlugin.this.getModel().getValue("includesub", index) ? "1" : "0");
              put("crossOtSub",
                  (Boolean) PermOTLazyTreePlugin.this.getModel().getValue("admincontainssub", index) ? "1" : "0");
              put("currentstructproject",
                  String.valueOf(PermOTLazyTreePlugin.this.getModel().getValue("currentstructprojectid", index)));
              // The rely-on value comes from the cached map and is null for a project that relies
              // on nothing.
              put("currentstructprojectrelyon",
                  structRelyOnMap.get(String.valueOf(PermOTLazyTreePlugin.this.getModel().getValue(
                      "currentstructprojectid", index))));
            }
          });
        }
      };
      showPreviewForm(SerializationUtils.toJsonString(list), null, "0");
    }
  }

  private void showPreviewForm(String nodes, String nodeType, String isAll) {
    String controlKey = (String) this.getView().getFormShowParameter()
        .getCustomParam("htmlControlKey");
    String dimensionName =
        (String) this.getView().getFormShowParameter().getCustomParam("dimensionName");
    String structName = (String) this.getView().getFormShowParameter().getCustomParam("structName");
    String previewLabelName = ResManager.loadKDString("预览", "PermOTLazyTreePlugin_5",
        "hrmp-hrcs-formplugin");
    // The struct id is taken from htmlControlKey again, so the preview receives the same id that
    // setup used.
    String struct = controlKey.substring(controlKey.lastIndexOf("#") + 1);
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId(PREVIEW_FORM);
    parameter.setStatus(OperationStatus.VIEW);
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCustomParam("identify", "orgTeam");
    parameter.setCustomParam("nodes", nodes);
    parameter.setCustomParam("type", nodeType);
    parameter.setCustomParam("isAll", isAll);
    parameter.setCustomParam("fromStructProject", struct);
    // The company-name and custom flags are passed through as the raw cached strings.
    parameter.setCustomParam("showCompanyName", this.getPageCache().get("showCompanyName"));
    parameter.setCustomParam("customStructProject", this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
    // The caption is dimensionName + "_" + structName + the localized preview label; a missing
    // parameter shows up as "null" text.
    parameter.setCaption(dimensionName + "_" + structName + previewLabelName);
    this.getView().showForm(parameter);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control field = (Control) evt.getSource();
    String key = field.getKey();
    switch (key) {
      case "btnok": {
        // 内存中保存有分录数据时，用其重新刷新分录
        if (hasMemoryEntry()) {
          List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance()
              .getMemoryEntry(this.getView());
          this.getModel().beginInit();
          this.getModel().deleteEntryData("entryentity");
          insertEntryByModel(memoryEntry);
          this.getModel().endInit();
        }
        PermCommonTreeHelper.handleOk(this.getView());
        break;
      }
      case "clearall": {
        // Clearing is done by the helper on the view; this class does not change its own snapshot
        // here.
        PermCommonTreeHelper.handleClearAll(this.getView());
        break;
      }
      case "previewall": {
        // Every grid row is sent, not only the filtered or selected ones.
        DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity");
        List<Map<String, String>> nodes = items.stream().map(it -> {
          String structProjectId = it.getString("currentstructprojectid");
          // Unlike the single-row preview, the rely-on id here is read through the row's struct
          // project reference rather than from the cached map.
          String relyOnStructProjectId = it.getDynamicObject("currentstructproject").getString("relyonstructproject.id");
          Map<String, String> map = new HashMap<>();
          map.put("nodeId", it.getString("id"));
          map.put("nodeName", it.getString("name"));
          // 设置树形图标
          map.put("nodeIcon", HRStringUtils.isNotEmpty(relyOnStructProjectId) ?
              "kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
          map.put("hasChildren", it.getBoolean("haschildren") ? "1" : "0");
          map.put("otSub", it.getBoolean("includesub") ? "1" : "0");
          map.put("crossOtSub", it.getBoolean("admincontainssub") ? "1" : "0");
          map.put("currentstructproject", structProjectId);
          map.put("currentstructprojectrelyon", relyOnStructProjectId);
          return map;
        }).collect(Collectors.toList());
        String controlKey = (String) this.getView().getFormShowParameter()
            .getCustomParam("htmlControlKey");
        String ot = controlKey.substring(controlKey.lastIndexOf("#") + 1);
        // Passes the form's own struct id as the type and isAll "1" to mark a whole-grid preview.
        showPreviewForm(SerializationUtils.toJsonString(nodes), ot, "1");
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    // Checking and unchecking go to separate handlers, chosen by the new check state in the event.
    boolean nodeChecked = treeNodeCheckEvent.getChecked();
    if (nodeChecked) {
      this.checkTreeNodeHandle(treeNodeCheckEvent);
    } else {
      this.uncheckTreeNodeHandle(treeNodeCheckEvent);
    }
  }

  private void checkTreeNodeHandle(final TreeNodeCheckEvent treeNodeCheckEvent) {
    boolean isCustomProjectStruct = HRStringUtils.equals("1",
        this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
    String controlKey = (String) this.getView().getFormShowParameter()
        .getCustomParam("htmlControlKey");
    String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
    IDataModel model = this.getView().getModel();
    Long targetNodeId = Long.parseLong((String) treeNodeCheckEvent.getNodeId());
    // cbincludesub on the form decides whether every descendant of the checked node also gets a
    // row.
    boolean includeSub = (Boolean) model.getValue("cbincludesub");
    boolean showCompanyName = HRStringUtils.equals("1",
        this.getPageCache().get("showCompanyName"));
    List<Long> structList = Arrays.stream(this.getPageCache()
        .get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
    // The descendant count is checked before any change. Above THRESHOLD an error is shown and
    // neither the grid nor the snapshot is touched.
    if (includeSub) {
      int totals =
          PermOTLazyTreeCommonHelper.getAllChildrenCountByParentId(targetNodeId, structList, isCustomProjectStruct);
      if (totals > THRESHOLD) {
        this.getView().showErrorNotification(ResManager.loadKDString(
            "当前选择数据量超过5000条，建议分多次授权，或者使用右侧包含下级的功能，只选择根节点，打开包含下级开关。默认用户有下级组织的权限。", "PermOTLazyTreePlugin_4",
            "hrmp-hrcs-formplugin"));
        return;
      }
    }
    final TreeView treeView1 = (TreeView) treeNodeCheckEvent.getSource();
    // 节点控件勾选的所有节点
    List<Map<String, Object>> checkedNodes = treeView1.getTreeState().getCheckedNodes();
    Map<String, Boolean> checkedNodeParentMap = (Map) checkedNodes.stream()
        .collect(Collectors.toMap(it -> it.get("id").toString(), it -> it.get("isParent"),
            (oldValue, newValue) -> oldValue));
    // 当前选中的节点
    DynamicObjectCollection collection = model.getEntryEntity("entryentity");
    TreeView treeView = (TreeView) this.getView().getControl("treeview");
    // 已被选中的节点
    Set<Long> existedIds =
        (Set)collection.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toCollection(HashSet::new));
    if (hasMemoryEntry()) {
      PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView())
          .forEach(it -> existedIds.add(Long.parseLong(it.getId())));
    }
    // size is the next append index. It grows by one for each row inserted below, so rows are
    // always appended at the end.
    int size = collection.size();
    // 内存Model
    PermDimTreeEntryModel entry = null;
    // 插入一条分录数据
    OrgTeamTreeBean targetOrgBean = PermOTLazyTreeCommonHelper.getAdminOrgInfoById(targetNodeId, structProjectId,
        isCustomProjectStruct, showCompanyName);
    List<PermDimTreeEntryModel> nodeList = new ArrayList<>();
    // A row is added only when the node is not already in the entry. When it is already present,
    // entry stays null, and updateMemoryEntry then records only the child rows added below.
    if (!existedIds.contains(targetNodeId)) {
      model.insertEntryRow("entryentity", size);
      model.setValue("id", targetNodeId, size);
      model.setValue("name", targetOrgBean.getName(), size);
      model.setValue("number", targetOrgBean.getNumber(), size);
      model.setValue("haschildren", checkedNodeParentMap.getOrDefault(targetOrgBean.getId().toString(), false), size);
      model.setValue("currentotclassify", targetOrgBean.getCurrentClassify(), size);
      model.setValue("currentotclassifyid", targetOrgBean.getCurrentClassify(), size);
      model.setValue("currentstructproject", targetOrgBean.getStructProject(), size);
      model.setValue("currentstructprojectid", targetOrgBean.getStructProject(), size);
      // A row whose struct project has a non-zero rely-on id gets admincontainssub set to false;
      // other rows keep the field's default.
      if (null != targetOrgBean.getStructProjectRelyOn() && 0 != targetOrgBean.getStructProjectRelyOn()) {
        model.setValue("admincontainssub", false, size);
      }
      // size is incremented before setSeq, so the target's seq is one-based. With 3 existing rows,
      // the row goes to index 3 with seq 4.
      size += 1;

      entry = new PermDimTreeEntryModel();
      entry.setId(String.valueOf(targetNodeId));
      entry.setNumber(targetOrgBean.getNumber());
      entry.setName(targetOrgBean.getName());
      entry.setHaschildren(checkedNodeParentMap.getOrDefault(targetOrgBean.getId().toString(), false));
      entry.setSeq(size);
      entry.setCurrentotclassifyid(targetOrgBean.getCurrentClassify());
      entry.setCurrentstructprojectid(targetOrgBean.getStructProject());
      if (null != targetOrgBean.getStructProjectRelyOn() && 0 != targetOrgBean.getStructProjectRelyOn()) {
        entry.setAdmincontainssub(false);
      }
    }

    // 处理子节点
    if (includeSub) {
      List<TreeNode> treeNodes = Lists.newArrayListWithExpectedSize(16);
      List<OrgTeamTreeBean> children = PermOTLazyTreeCommonHelper.getAllChildrenByParentId(targetNodeId,
          structList, isCustomProjectStruct, showCompanyName);
      for (OrgTeamTreeBean orgBean : children) {
        // Every descendant becomes a bare TreeNode with only its id so it can be checked in the
        // tree, even when it already has a row.
        treeNodes.add(new TreeNode("", orgBean.getId().toString(), ""));
        // A descendant that already exists in the grid or the snapshot is checked but gets no new
        // row or snapshot entry.
        if (existedIds.contains(orgBean.getId())) {
          continue;
        }
        // 没有选中的数据，寻来那个数据插入到entry分录中
        model.insertEntryRow("entryentity", size);
        model.setValue("id", orgBean.getId(), size);
        model.setValue("name", orgBean.getName(), size);
        model.setValue("number", orgBean.getNumber(), size);
        model.setValue("haschildren", checkedNodeParentMap.getOrDefault(orgBean.getId().toString(), false), size);
        model.setValue("currentotclassify", orgBean.getCurrentClassify(), size);
        model.setValue("currentotclassifyid", orgBean.getCurrentClassify(), size);
        model.setValue("currentstructproject", orgBean.getStructProject(), size);
        model.setValue("currentstructprojectid", orgBean.getStructProject(), size);
        if (null != orgBean.getStructProjectRelyOn() && 0 != orgBean.getStructProjectRelyOn()) {
          model.setValue("admincontainssub", false, size);
        }

        PermDimTreeEntryModel item = new PermDimTreeEntryModel();
        item.setId(String.valueOf(orgBean.getId()));
        item.setNumber(orgBean.getNumber());
        item.setName(orgBean.getName());
        item.setHaschildren(checkedNodeParentMap.getOrDefault(orgBean.getId().toString(), false));
        // Here seq is set before size grows, so it equals the row index. With 3 existing rows plus
        // the target, the first child goes to index 4 with seq 4.
        item.setSeq(size);
        item.setCurrentotclassifyid(orgBean.getCurrentClassify());
        item.setCurrentstructprojectid(orgBean.getStructProject());
        if (null != orgBean.getStructProjectRelyOn() && 0 != orgBean.getStructProjectRelyOn()) {
          item.setAdmincontainssub(false);
        }

        nodeList.add(item);
        size += 1;
      }
      // The descendants are checked without cascading, so only the nodes in this list change
      // state.
      treeView.checkNodesWithoutChild(treeNodes);
    }

    // Records the new rows in the snapshot, if one exists, so a later search or OK keeps them.
    updateMemoryEntry(this.getView(), entry, includeSub, nodeList);
  }

  private void uncheckTreeNodeHandle(final TreeNodeCheckEvent treeNodeCheckEvent) {
    boolean isCustomProjectStruct = HRStringUtils.equals("1",
        this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
    IDataModel model = this.getView().getModel();
    // 当前选中的节点
    DynamicObjectCollection collection = model.getEntryEntity("entryentity");
    Long targetNodeId = Long.parseLong((String) treeNodeCheckEvent.getNodeId());
    // removeIds holds string ids because snapshot entries store their ids as strings.
    Set<String> removeIds = Sets.newHashSet(String.valueOf(targetNodeId));
    // This reads the switch's current value, so descendants are removed only if include-sub is on
    // now, whatever it was when they were checked.
    boolean includeSub = (Boolean) model.getValue("cbincludesub");
    TreeView treeView = (TreeView) this.getView().getControl("treeview");
    boolean showCompanyName = HRStringUtils.equals("1",
        this.getPageCache().get("showCompanyName"));
    Map<Long, Integer> idIndexMap = Maps.newHashMapWithExpectedSize(collection.size());
    // 把要删除的index放进set，避免删除实体行后，再次获取失败的问题
    for (int index = 0; index < collection.size(); index++) {
      idIndexMap.put(collection.get(index).getLong("id"), index);
    }
    Set<Integer> toDeletes = Sets.newHashSetWithExpectedSize(16);
    Integer index = idIndexMap.get(targetNodeId);
    // The target may have no grid row, for example when a search filtered it out; it is still
    // removed from the snapshot below.
    if (index != null) {
      toDeletes.add(index);
    }
    // 处理子节点（需要删除对应的选中行）
    if (includeSub) {
      List<Long> classifies = Arrays.stream(this.getPageCache()
          .get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
      // The descendants are looked up with the same helper used when checking, so the set removed
      // matches the set that was added.
      List<OrgTeamTreeBean> children = PermOTLazyTreeCommonHelper.getAllChildrenByParentId(targetNodeId,
          classifies, isCustomProjectStruct, showCompanyName);
      for (OrgTeamTreeBean orgBean : children) {
        Integer index2 = idIndexMap.get(orgBean.getId());
        if (index2 != null) {
          toDeletes.add(index2);
        }
      }
      List<String> uncheckIds = children.stream().map(orgBean ->
          orgBean.getId().toString()).collect(Collectors.toList());
      // The descendants are also unchecked in the tree, without cascading.
      treeView.unCheckNodesWithoutChild(uncheckIds);
      removeIds.addAll(uncheckIds);
    }

    // All collected rows go in one call, using indexes recorded before any deletion.
    model.deleteEntryRows("entryentity",
        toDeletes.stream().mapToInt(i -> i).toArray());
    if (hasMemoryEntry()) {
      List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance()
          .getMemoryEntry(this.getView());
      // Snapshot entries are removed by id, which also covers rows that were hidden from the grid
      // by a search.
      memoryEntry.removeIf(it -> removeIds.contains(it.getId()));
      this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
    }
  }

  @Override
  public void search(SearchEnterEvent evt) {
    Search source = (Search) evt.getSource();
    String key = source.getKey();
    String searchText = evt.getText();
    List<Long> structProjects = Arrays.stream(this.getPageCache()
        .get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
    Map<String, String> structRelyOnMap =
        SerializationUtils.fromJsonString(this.getPageCache().get(KEY_STRUCT_RELY_ON_MAP),
            Map.class);
    boolean showCompanyName = HRStringUtils.equals("1",
        this.getPageCache().get("showCompanyName"));
    boolean isCustomProjectStruct = HRStringUtils.equals("1",
        this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
    // searchap filters the tree; any other key, meaning entrysearchap, filters the grid from the
    // snapshot.
    if (HRStringUtils.equals(key, "searchap")) {
      TreeView treeView = (TreeView) this.getView().getControl("treeview");
      Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
      treeProMap.put("cpn", Boolean.FALSE);
      this.getView().updateControlMetadata("treeview", treeProMap);
      // 根据已选择的dim分录赋初始选中
      List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(this.getView());
      // Empty text restores the lazy tree. It rebuilds the root over the whole struct list,
      // focuses, expands and clicks it, then loads its children directly, and that call also
      // rechecks them.
      if (HRStringUtils.isEmpty(searchText)) {
        // 清空Tree后再次触发树加载事件
        treeView.deleteAllNodes();
        PermTreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(
            structProjects, false, isCustomProjectStruct, this.getView());
        treeView.addNode(rootNode);
        // 默认选中节点
        treeView.focusNode(rootNode);
        treeView.expand(rootNode.getId());
        // 树节点点击事件
        treeView.treeNodeClick("", rootNode.getId());
        handleQueryTreeNodeChildren(rootNode.getId());
        if (selectedOrgIds.contains(Long.parseLong(rootNode.getId()))) {
          treeView.checkNodesWithoutChild(Lists.newArrayList(rootNode));
        }
      } else {
        treeView.deleteAllNodes();
        // With non-empty text the helper builds a tree of the matches. It may return null, in
        // which case nothing is added and flatTree yields no nodes to check.
        PermTreeNode rootNode = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode(searchText,
            structProjects, structRelyOnMap, isCustomProjectStruct, showCompanyName);
        if (rootNode != null) {
          treeView.addNode(rootNode);
        }
        LinkedHashMap<String, TreeNode> treeNodes = Maps.newLinkedHashMapWithExpectedSize(16);
        flatTree(rootNode, treeNodes);
        List<TreeNode> nodes = new ArrayList<>(treeNodes.values());
        // Every node in the search result, at any depth, is checked when its id has a grid row.
        List<TreeNode> selectedNodes = nodes.stream().filter(node ->
            selectedOrgIds.contains(Long.parseLong(node.getId()))).collect(Collectors.toList());
        // 选中所有匹配的数据
        treeView.checkNodesWithoutChild(selectedNodes);
      }
      this.getView().updateView("treeview");
    } else {
      DynamicObjectCollection entryEntity = this.getModel()
          .getEntryEntity("entryentity");
      // 记录原始的分录行数据
      if (!hasMemoryEntry()) {
        this.getPageCache()
            .put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
      }
      List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance()
          .getMemoryEntry(this.getView());
      // 所有的分录行都被删除
      if (CollectionUtils.isEmpty(memoryEntry) && !CollectionUtils.isEmpty(entryEntity)) {
        this.getPageCache()
            .put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
        memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
      }
      // With nothing to show, the method returns before clearing, so the grid stays as it is.
      if (CollectionUtils.isEmpty(memoryEntry)) {
        return;
      }
      this.getModel().beginInit();
      this.getModel().deleteEntryData("entryentity");
      List<PermDimTreeEntryModel> newValue = Lists.newArrayListWithExpectedSize(16);
      for (PermDimTreeEntryModel model : memoryEntry) {
        String name = model.getName();
        String number = model.getNumber();
        // A row matches when the text is a substring of its name or number, case-sensitively;
        // "East" matches the name "Sales East".
        if (!HRStringUtils.isEmpty(searchText)
            && (name.contains(searchText) || number.contains(searchText))) {
          newValue.add(model);
        }
      }
      // Empty text restores every snapshot row in its stored order.
      if (HRStringUtils.isEmpty(searchText)) {
        newValue.addAll(memoryEntry);
      }
      // The grid is cleared above, so rows are inserted from index 0 in list order.
      insertEntryByModel(newValue);
      this.getModel().endInit();
      this.getView().updateView("entryentity");
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();
    // A toggle of includesub on a row is mirrored into the snapshot entry with the same id. This
    // keeps the change when OK or a later search rebuilds the grid from the snapshot.
    if ("includesub".equals(name) && hasMemoryEntry()) {
      int index = this.getModel()
          .getEntryCurrentRowIndex("entryentity");
      // The id comes from the model's current row, which is assumed to be the row whose value just
      // changed.
      String id = (String) this.getModel().getValue("id", index);
      List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance()
          .getMemoryEntry(this.getView());
      memoryEntry.forEach(entry -> {
        if (HRStringUtils.equals(id, entry.getId())) {
          entry.setIncludesub(
              (Boolean) this.getModel().getValue("includesub", index));
        }
      });
      this.getView().getPageCache()
          .put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
    } else if ("admincontainssub".equals(name) && hasMemoryEntry()) {
      int index = this.getModel()
          .getEntryCurrentRowIndex("entryentity");
      String id = (String) this.getModel().getValue("id", index);
      List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance()
          .getMemoryEntry(this.getView());
      memoryEntry.forEach(entry -> {
        if (HRStringUtils.equals(id, entry.getId())) {
          entry.setAdmincontainssub(
              (Boolean) this.getModel().getValue("admincontainssub", index));
        }
      });
      this.getView().getPageCache()
          .put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
    }
  }

  private void insertEntryByModel(List<PermDimTreeEntryModel> memoryEntry) {
    // 插入分录行数据
    for (int index = 0; index < memoryEntry.size(); index++) {
      PermDimTreeEntryModel model = memoryEntry.get(index);
      this.getModel().insertEntryRow("entryentity", index);
      this.getModel().setValue("id", model.getId(), index);
      this.getModel().setValue("name", model.getName(), index);
      this.getModel().setValue("number", model.getNumber(), index);
      // The reference field and the id field are both filled from the same stored id, as in the
      // other insert paths.
      this.getModel().setValue("currentotclassify", model.getCurrentotclassifyid(), index);
      this.getModel().setValue("currentotclassifyid", model.getCurrentotclassifyid(), index);
      this.getModel().setValue("currentstructproject", model.getCurrentstructprojectid(), index);
      this.getModel().setValue("currentstructprojectid", model.getCurrentstructprojectid(), index);
      this.getModel().setValue("haschildren", model.isHaschildren(), index);
      this.getModel().setValue("includesub", model.isIncludesub(), index);
      this.getModel().setValue("admincontainssub", model.isAdmincontainssub(), index);
    }
  }

  /**
   * 判断内存中是否保存有分录数据
   *
   * @return ture-有，false-无
   */
  private boolean hasMemoryEntry() {
    // A snapshot counts as present whenever the cache string is non-empty; an empty list stored as
    // "[]" still counts.
    return !HRStringUtils.isEmpty(this.getView().getPageCache().get("originalEntryValue"));
  }

  /**
   * 将新选中的数据保存至"originalEntryValue"
   *
   * @param formView 页面视图
   * @param entry    当前选中的数据
   * @param entries  当前选中数据的下级数据
   */
  private void updateMemoryEntry(IFormView formView, PermDimTreeEntryModel entry,
                                 boolean includeSub, List<PermDimTreeEntryModel> entries) {
    String originalEntryValue = formView.getPageCache().get("originalEntryValue");
    // Nothing is recorded when no search snapshot exists; the target row is skipped when it
    // already existed (entry is null).
    if (HRStringUtils.isEmpty(originalEntryValue)) {
      return;
    }
    // The snapshot is deserialized, appended to and written back, so it grows in step with the
    // grid rows added by the check handler.
    List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance()
        .getMemoryEntry(this.getView());
    if (null != entry) {
      memoryEntry.add(entry);
    }
    // Descendant entries are appended only when include-sub was on; otherwise the list passed in
    // is empty anyway.
    if (includeSub) {
      memoryEntry.addAll(entries);
    }
    formView.getPageCache().put("originalEntryValue",
        SerializationUtils.toJsonString(memoryEntry));
  }
}
