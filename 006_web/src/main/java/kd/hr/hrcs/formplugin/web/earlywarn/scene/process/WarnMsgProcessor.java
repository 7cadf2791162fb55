/*
 * Supports the scene message page. It maps query-field aliases, calculated-field numbers and
 * system parameters to display names, fills the field tree and the system-parameter tree from that
 * map, and sends request maps to the message editors and the main-table custom control.
 * getAliasToName rebuilds its map from the cached field JSON on every call. getNameToAlias stores
 * its inverse under its own cache key, which must be removed for field changes to appear. All
 * view, model and cache access goes through the owning WarnSceneMsgEdit.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnMsgSysParamEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneMsgEdit;

/**
 * 预警消息模板 处理器：推送渠道、字段树与系统参数树、消息编辑器和主表控件之间的数据往来。
 * 消息文本中字段写作 [#字段别名]，系统参数写作 [@参数]；编辑器里显示为 [字段名称]。
 */
@ExcludeFromJacocoGeneratedReport
public class WarnMsgProcessor {

    private static final String CHANNEL_TAB = "channeltab";
    private static final String DEFAULT_CHANNEL = "msgcenter";
    private static final String FIELD_PREFIX = "#";
    private static final String CACHE_KEY_NAME_TO_ALIAS = "cache_key_nameToAlias";
    private static final String CACHE_KEY_MSGTAB_SELECT = "CACHE_KEY_MSGTAB_SELECT";

    private final WarnSceneMsgEdit plugin;

    public WarnMsgProcessor(WarnSceneMsgEdit plugin) {
        this.plugin = plugin;
    }

    /**
     * 当前消息渠道页签（msgcenter、email、sms、yunzhijia），未选时为消息中心
     */
    public String getCurChannelTab() {
        Tab tab = (Tab) getView().getControl(CHANNEL_TAB);
        // A missing tab control or an empty current tab both fall back to msgcenter.
        String currentTab = tab == null ? null : tab.getCurrentTab();
        return HRStringUtils.isEmpty(currentTab) ? DEFAULT_CHANNEL : currentTab;
    }

    /**
     * 按推送渠道显示附件类型、消息附件（邮件）与消息卡片模板（云之家）
     */
    public void initAttVisible() {
        // Only email shows attachment controls and only yunzhijia shows the card template; any
        // other channel hides both.
        String pushChannel = (String) getModel().getValue("pushchannel");
        boolean email = HRStringUtils.equals("email", pushChannel);
        boolean yunzhijia = HRStringUtils.equals("yunzhijia", pushChannel);
        getView().setVisible(email, "atttype", "msgatt");
        getView().setVisible(yunzhijia, "cardtemplate");
    }

    /**
     * 字段别名（#别名、@系统参数）到显示名称；名称形如“字段名 | 实体名”
     */
    public Map<String, String> getAliasToName() {
        // Insertion order is query fields, then calculated fields, then system parameters, and the
        // trees list nodes in that order.
        Map<String, String> aliasToName = new LinkedHashMap<>(16);
        String queryFieldsStr = getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            for (WarnQueryFieldBo field : JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class)) {
                // Null aliases and aliases ending in ".id" are skipped, without the virtual-entity
                // exception used for selected keys.
                if (field.getFieldAlias() == null || field.getFieldAlias().endsWith(".id")) {
                    continue;
                }
                // For example, field name "Name" with entity "Employee" gives "Name | Employee"
                // under key "#emp.name". A missing field name falls back to the alias.
                String name = field.getFieldName() == null ? field.getFieldAlias() : field.getFieldName().getLocaleValue();
                String entityName = field.getEntityName();
                aliasToName.put(FIELD_PREFIX + field.getFieldAlias(), HRStringUtils.isEmpty(entityName) ? name : name + " | " + entityName);
            }
        }
        String calFieldsStr = getPageCache().get("calculateFields");
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            for (WarnCalFieldBo field : JSON.parseArray(calFieldsStr, WarnCalFieldBo.class)) {
                String name = field.getFieldName() == null ? field.getFieldNumber() : field.getFieldName().getLocaleValue();
                // A calculated field whose number equals a query field alias replaces that entry,
                // because both use the "#" key.
                aliasToName.put(FIELD_PREFIX + field.getFieldNumber(), name);
            }
        }
        for (WarnMsgSysParamEnum param : WarnMsgSysParamEnum.values()) {
            // System parameter keys get no "#" prefix; initTreeControl relies on the prefix to
            // decide which tree a key goes to.
            aliasToName.put(param.getName(), getSysParamName(param));
        }
        return aliasToName;
    }

    /**
     * 显示名称到字段别名，页签切换时清空缓存后重建
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getNameToAlias() {
        String cached = getPageCache().get(CACHE_KEY_NAME_TO_ALIAS);
        if (HRStringUtils.isNotEmpty(cached)) {
            // The cached JSON is parsed back into a LinkedHashMap, so the original order is kept.
            return JSON.parseObject(cached, LinkedHashMap.class);
        }
        Map<String, String> nameToAlias = new LinkedHashMap<>(16);
        // If two aliases share a display name, the later alias wins and the earlier one cannot be
        // found by name.
        getAliasToName().forEach((alias, name) -> nameToAlias.put(name, alias));
        getPageCache().put(CACHE_KEY_NAME_TO_ALIAS, SerializationUtils.toJsonString(nameToAlias));
        return nameToAlias;
    }

    /**
     * 初始化字段树与系统参数树
     */
    public void initTreeControl() {
        Map<String, String> aliasToName = getAliasToName();
        TreeNode fieldRoot = new TreeNode("", "queryfieldroot", ResManager.loadKDString("字段", "WarnMsgProcessor_0", "hrmp-hrcs-warn-formplugin"));
        TreeNode paramRoot = new TreeNode("", "sysparamroot", ResManager.loadKDString("系统参数", "WarnMsgProcessor_1", "hrmp-hrcs-warn-formplugin"));
        for (Map.Entry<String, String> entry : aliasToName.entrySet()) {
            if (entry.getKey().startsWith(FIELD_PREFIX)) {
                fieldRoot.addChild(new TreeNode(fieldRoot.getId(), entry.getKey(), entry.getValue()));
            } else {
                paramRoot.addChild(new TreeNode(paramRoot.getId(), entry.getKey(), entry.getValue()));
            }
        }
        TreeView fieldTree = (TreeView) getView().getControl("queryfieldtree");
        // The old nodes are deleted first so that calling init again does not add duplicate roots.
        fieldTree.deleteAllNodes();
        fieldTree.addNode(fieldRoot);
        TreeView paramTree = (TreeView) getView().getControl("sysparamtree");
        paramTree.deleteAllNodes();
        paramTree.addNode(paramRoot);
    }

    /**
     * 主表控件是否已初始化（消息页签首次打开时初始化）
     */
    public boolean isMainTableInitComplete() {
        // Only the exact string "true" counts; a missing key means the table is not initialized.
        return "true".equals(getPageCache().get(CACHE_KEY_MSGTAB_SELECT));
    }

    /**
     * 请求主表控件回传全部行，控件以 getAllMainTableData 事件带回并再次执行该操作
     */
    public void returnAllMainTableData(String operateKey) {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(3);
        data.put("method", "getAllData");
        data.put("opKey", operateKey);
        // A fresh timestamp makes each request differ from the previous one.
        data.put("times", System.currentTimeMillis());
        CustomControl mainTable = (CustomControl) getView().getControl("maintable");
        mainTable.setData(data);
    }

    /**
     * 向消息编辑器发送文本
     *
     * @param editorKey 编辑器控件：msgtitle、msgmain、msgcontent
     * @param method init 初始化、insert 插入、tip 定位提示
     * @param content 文本
     * @param status 页面状态
     */
    public void updateMsgContentTextData(String editorKey, String method, String content, String status) {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("method", method);
        data.put("content", content);
        data.put("viewStatus", status);
        data.put("times", System.currentTimeMillis());
        CustomControl editor = (CustomControl) getView().getControl(editorKey);
        editor.setData(data);
    }

    private String getSysParamName(WarnMsgSysParamEnum param) {
        // Any parameter other than the three listed, including ones added later, is labelled as
        // the receiver name.
        switch (param) {
            case TOTAL:
                return ResManager.loadKDString("预警总数", "WarnMsgProcessor_2", "hrmp-hrcs-warn-formplugin");
            case SYS_DATE:
                return ResManager.loadKDString("系统日期", "WarnMsgProcessor_3", "hrmp-hrcs-warn-formplugin");
            case SYS_TIME:
                return ResManager.loadKDString("系统时间", "WarnMsgProcessor_4", "hrmp-hrcs-warn-formplugin");
            default:
                return ResManager.loadKDString("接收人姓名", "WarnMsgProcessor_5", "hrmp-hrcs-warn-formplugin");
        }
    }

    /**
     * Each accessor reads the view through the plugin on every call instead of keeping a
     * reference.
     */
    private IFormView getView() {
        return plugin.getView();
    }

    private IDataModel getModel() {
        return plugin.getView().getModel();
    }

    private IPageCache getPageCache() {
        return plugin.getView().getPageCache();
    }
}
