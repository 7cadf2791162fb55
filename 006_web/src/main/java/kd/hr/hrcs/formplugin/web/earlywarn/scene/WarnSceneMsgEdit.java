/*
 * Edits the message template of a warning scene for each push channel and language: a title, main
 * body and conclusion, plus a main table of rows that each hold a title line, data line and sort
 * rule. Binding fills the channel and language combos, loads the stored text of the current
 * channel tab into three hidden fields, and caches the scene's query fields, calculated fields,
 * join entities and referenced aliases in the page cache. The first visit to the message tab
 * builds the editor tree and sends table rows and text to the front-end controls, with aliases
 * shown as display names. The editors report their text back through custom events into the hidden
 * fields. Saving runs twice: the first save is cancelled while the table control returns its rows,
 * and after the second, successful save the text and rows go to hrcs_warnmsgconf and
 * hrcs_warnmsgtable with display names turned back into aliases.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnMsgProcessor;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 预警场景消息模板
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSceneMsgEdit extends HRDataBaseEdit implements TreeNodeClickListener, CellClickListener,
        TabSelectListener {

    /**
     * Hidden model field for the title text; it and the two fields below are what the editor
     * events write into and what caching and saving read from.
     */
    private static final String MSG_TITLE_HIDE = "msgtitlehide";

    private static final String MSG_MAIN_HIDE = "msgmainhide";

    private static final String MSG_CONCLUSION_HIDE = "msgconclusionhide";

    /**
     * Page cache key for a JSON list of MsgContent snapshots, each identified by its channel and
     * locale id.
     */
    private static final String MSG_CONTENT_CACHE_KEY = "msgContent";

    /**
     * Model field for the message language; createBaseDy also copies it onto every new stored row.
     */
    private static final String MSG_LANG = "localeid";

    /**
     * 主表数据更新flag
     */
    private static final String MSG_TABLE_UPDATED = "MSG_TABLE_UPDATED";

    /**
     * Takes this plugin as its argument and is the source of the current channel tab, the
     * alias/name maps and the main table readiness used throughout.
     */
    private final WarnMsgProcessor warnMsgProcessor = new WarnMsgProcessor(this);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册字段树节点单击事件
        TreeView queryfieldtree = this.getControl("queryfieldtree");
        // Both trees share one handler, treeNodeDoubleClick, which tells them apart by the tree's
        // key.
        queryfieldtree.addTreeNodeClickListener(this);

        // 注册系统参数树节点单击事件
        TreeView sysparamtree = this.getControl("sysparamtree");
        sysparamtree.addTreeNodeClickListener(this);

        // 注册消息内容hide主tab事件
        Tab tab = this.getControl("maintabap");
        // The main tab and the channel tab share tabSelected, so that method branches on tab keys
        // from both.
        tab.addTabSelectListener(this);

        Tab channelTab = this.getControl("channeltab");
        channelTab.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The channel and language combos get their items and a default value here, before the
        // data is bound.
        super.beforeBindData(e);

        // 初始化推送渠道
        initMsgChannel();
        // 初始化消息语言
        initEnabledLang();
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // Order here: attachment visibility first, then the stored text goes into the hidden
        // fields, then the field caches are rebuilt for the current scene.
        super.afterBindData(eventObject);

        // 初始化推送渠道对应的附件类型、消息附件、消息卡片模板
        warnMsgProcessor.initAttVisible();

        // 初始化消息内容区域
        initMsgCollection();

        // 初始化字段树
        initMsgQueryField();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 获取对话框的回调ID
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Matches when the callback id is a substring of "warnscene", such as "warnscene" itself;
        // only a Yes answer rebuilds anything.
        if ("warnscene".contains(actionId)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 重新生成字段树
            initMsgQueryField();
            // The editor tree is rebuilt only when the processor reports "warnmsgtab" as the
            // current tab; the field caches are refreshed in every case.
            if ("warnmsgtab".equals(warnMsgProcessor.getCurChannelTab())) {
                // 初始化编辑器，重构树
                warnMsgProcessor.initTreeControl();
            }
        }
    }

    /**
     * 初始化消息内容区域
     */
    public void initMsgCollection() {
        // queryMsgCollection already filters by channel; this picks any one matching row without
        // looking at its language, and with no row the hidden fields are left as they are.
        Stream.of(queryMsgCollection())
                .filter(dy -> dy.getString("channel").equals(warnMsgProcessor.getCurChannelTab()))
                .findAny()
                .ifPresent(dy -> {
                    getModel().setValue(MSG_TITLE_HIDE, dy.getString("msgtitle"));
                    getModel().setValue(MSG_MAIN_HIDE, dy.getString("msgmain"));
                    getModel().setValue(MSG_CONCLUSION_HIDE, dy.getString("msgconclusion"));
                });
    }

    /**
     * 将主表的消息体数据回显到主表控件中
     */
    public void initMsgTableCollection() {
        // Stored data lines hold aliases; the map turns each into its display name, and an alias
        // missing from the map gives a null data line.
        Map<String, String> aliasToName = warnMsgProcessor.getAliasToName();
        DynamicObject[] dynamicObjects = queryMsgTableCollection();
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(dynamicObjects.length);
        Stream.of(dynamicObjects)
                .filter(dy -> dy.getString("channel").equals(warnMsgProcessor.getCurChannelTab()))
                .forEach(dy -> {
                    Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
                    map.put("titleline", dy.getString("titleline"));
                    map.put("dataline", aliasToName.get(dy.getString("dataline")));
                    map.put("seqrule", dy.getString("seqrule"));
                    list.add(map);
                });

        // The "init" method tells the custom control to load these rows, the view status is passed
        // as its name, and the timestamp makes consecutive payloads differ even when the rows are
        // unchanged.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("data", list);
        data.put("method", "init");
        data.put("viewStatus", status.name());
        data.put("times", System.currentTimeMillis());
        CustomControl customcontrol = this.getView().getControl("maintable");
        customcontrol.setData(data);
    }

    /**
     * 获取字段消息内容
     */
    public DynamicObject[] queryMsgCollection() {
        // An id of null or 0 means the record has no stored id, so an empty array is returned and
        // callers treat it as "nothing stored".
        Long schemeId = (Long) getModel().getValue("id");
        if (schemeId == null || schemeId == 0) {
            return new DynamicObject[0];
        }
        // 根据预警方案id进行查询
        QFilter qFilter = new QFilter("sourceid", "=", schemeId);
        // Filtering on this form's entity id keeps rows of other forms that share the same source
        // id out of the result.
        QFilter typeQFilter = new QFilter("sourcetype", "=", this.getView().getEntityId());
        String curChannelTab = warnMsgProcessor.getCurChannelTab();
        QFilter channelQFilter = new QFilter("channel", "=", curChannelTab);
        // Loads only the channel, language and three text columns, which are all that
        // initMsgCollection and saveMsgContent read or write.
        return new HRBaseServiceHelper("hrcs_warnmsgconf").query("channel,localeid,msgtitle,msgmain,msgconclusion",
                new QFilter[]{qFilter, typeQFilter, channelQFilter});
    }

    /**
     * 获取字段消息表格内容
     */
    public DynamicObject[] queryMsgTableCollection() {
        Long schemeId = (Long) getModel().getValue("id");
        if (schemeId == null || schemeId == 0) {
            return new DynamicObject[0];
        }
        String curChannelTab = warnMsgProcessor.getCurChannelTab();
        // Same three keys as queryMsgCollection (record id, entity id, current channel), handed to
        // WarnSchemeService.
        return WarnSchemeService.queryMsgTableCollection(schemeId, this.getView().getEntityId(), curChannelTab);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        // A new push channel only refreshes attachment visibility; a new scene rebuilds the field
        // caches, but clearing the scene leaves the old caches in place.
        String changeKey = propertyChangedArgs.getProperty().getName();
        if ("pushchannel".equals(changeKey)) {
            // 推送渠道变化，相应的附件类型也发生变化
            warnMsgProcessor.initAttVisible();
        } else if ("warnscene".equals(changeKey)) {
            // Only the first change row is inspected.
            ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            if (newValue != null) {
                // 初始化字段树
                initMsgQueryField();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // First pass: when the table control is ready and the option lacks MSG_TABLE_UPDATED, the
        // table is asked for its rows and this save is cancelled. customEvent later reinvokes the
        // save with that variable set, so the second pass goes through. If the table was never
        // initialised the save runs at once and saveMsgTableContent finds no cached rows.
        if ("save".equals(operateKey) && warnMsgProcessor.isMainTableInitComplete()
                && !op.getOption().tryGetVariableValue(MSG_TABLE_UPDATED, new RefObject())) {
            warnMsgProcessor.returnAllMainTableData(operateKey);
            args.setCancel(true);
        }
    }

    /**
     * 消息编辑，左侧树-初始化字段树
     */
    public void initMsgQueryField() {
        // With no scene selected nothing is cached and earlier cache entries stay.
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("warnscene");
        if (sceneDy != null) {
            // The scene's template object id is what the referenced-alias lookup is keyed on,
            // while the other three lookups take the scene itself.
            long warnObjId = sceneDy.getLong("warnobjtpl.id");
            // 查询单据数据和查询方案字段列表
            WarningSceneService anObjService = WarningSceneService.getInstance();
            List<WarnQueryFieldBo> queryFields = anObjService.queryAllQueryFieldsAndAssemble(sceneDy);
            // 获取自定义运算计算字段
            WarnCalcFieldService calFieldService = WarnCalcFieldService.getInstance();
            List<WarnCalFieldBo> calculateFields = calFieldService.loadSceneAllFieldCalFieldsBySourceIdForBo(sceneDy);
            // 获取方案所有关联实体
            List<WarnJoinEntityBo> joinEntities = anObjService.queryAllJoinEntitiesAndAssemble(sceneDy);
            // 获取预警方案所有字段
            Set<String> refByReportFieldAliasList = WarningSceneService.getInstance()
                    .getRefBySchemeFieldAliasCollection(warnObjId);

            // Each list is stored as a JSON string under a fixed key, so every call replaces the
            // previous scene's values.
            this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
            this.getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
            this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
            this.getView().getPageCache()
                    .put("refByReportFieldAliasList", SerializationUtils.toJsonString(refByReportFieldAliasList));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("warnmsgtab".equals(tabKey)) {
            // The tree, table, editor initialisation runs once per page, marked by
            // CACHE_KEY_MSGTAB_SELECT; later visits skip it and keep the editors' current content.
            if (!"true".equals(getPageCache()
                    .get("CACHE_KEY_MSGTAB_SELECT"))) {
                warnMsgProcessor.initTreeControl();
                initMsgTableCollection();
                initCodeMirror();
                getPageCache().put("CACHE_KEY_MSGTAB_SELECT",
                        "true");
            }
            // Every visit clears the focus key, so a tree double click does nothing until an
            // editor reports focus again through returnCurFocusText.
            getPageCache().remove("CurFocusTextKey");
            getPageCache().remove("cache_key_nameToAlias");

        } else if ("msgcenter".equals(tabKey)
                || "email".equals(tabKey)
                || "sms".equals(tabKey)
                || "yunzhijia".equals(tabKey)) {
            // Selecting any of the four channel tabs snapshots the hidden fields into the message
            // cache.
            cacheCurMsgContent();
        }
    }

    // 字段树和系统参数树节点双击事件
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // Acts only on leaf nodes and only when some control has reported focus; otherwise the
        // double click is ignored.
        TreeView treeView = (TreeView) evt.getSource();
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        String curFocusTextKey = getPageCache().get("CurFocusTextKey");
        //非父节点，不为空字符
        if (!(Boolean) focusNode.get("isParent") && StringUtils.isNotBlank(curFocusTextKey)) {
            // With focus on the main table, system parameters are refused and a query field's full
            // node text is sent to the table control.
            if ("maintable".equals(curFocusTextKey)) {
                // 当前焦点落在主表
                if ("sysparamtree".equals(treeView.getKey())) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许添加系统参数至表格中。",
                            "WarnSceneMsgEdit_10", "hrmp-hrcs-warn-formplugin", new Object[0]));
                } else {
                    Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
                    data.put("displayContent", String.valueOf(focusNode.get("text")));
                    data.put("method", "treeNodeDoubleClick");
                    data.put("times", System.currentTimeMillis());
                    CustomControl customcontrol = this.getView().getControl("maintable");
                    customcontrol.setData(data);
                }
            } else {
                // 向编辑器插入内容
                String displayContent = " [" + String.valueOf(focusNode.get("text")).split("\\|", 2)[0].trim() + "] ";
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                warnMsgProcessor.updateMsgContentTextData(curFocusTextKey, "insert", displayContent,
                        status.name());
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // A blank title shows a tip, moves the cursor to the title editor through the "tip" action
        // and cancels the click; the snapshot below still runs either way.
        if (HRStringUtils.equals(evt.getItemKey(), "bar_save")) {
            if (StringUtils.isBlank((String) getModel().getValue(MSG_TITLE_HIDE))) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("消息标题不能为空。", "WarnSceneMsgEdit_4",
                                "hrmp-hrcs-warn-formplugin", new Object[0]));
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // 光标定位到消息标题
                warnMsgProcessor.updateMsgContentTextData("msgtitle", "tip", "", status.name());
                evt.setCancel(true);
            }
            cacheCurMsgContent();
        }
    }

    /**
     * 向pagecache缓存当前推送渠道和消息标题、内容缓存
     */
    private void cacheCurMsgContent() {
        // With an empty cache a one-element list is created for the current channel and language;
        // otherwise only an existing entry with the same channel and language is updated, and a
        // pair not yet in the list is not added.
        String msgContentSrc = getPageCache().get(MSG_CONTENT_CACHE_KEY);
        if (StringUtils.isBlank(msgContentSrc)) {
            // 倘若缓存里面无数据，则塞值
            List<MsgContent> msgContentList = Lists.newArrayListWithExpectedSize(16);
            MsgContent msgContent = new MsgContent((String) getModel().getValue(MSG_TITLE_HIDE),
                    (String) getModel().getValue(MSG_MAIN_HIDE),
                    (String) getModel().getValue(MSG_CONCLUSION_HIDE));
            msgContent.setChannel(warnMsgProcessor.getCurChannelTab());
            msgContent.setLocaleId((String) getModel().getValue(MSG_LANG));
            msgContentList.add(msgContent);
            getPageCache().put(MSG_CONTENT_CACHE_KEY, SerializationUtils.toJsonString(msgContentList));
        } else {
            List<MsgContent> msgContentList = SerializationUtils.fromJsonStringToList(msgContentSrc, MsgContent.class);
            // 例如现在语言为英语，从缓存中查找推送渠道为云之家-英语的数据并更新
            msgContentList.stream().filter(msgContent -> msgContent.getChannel().equals(warnMsgProcessor.getCurChannelTab())
                    && msgContent.getLocaleId().equals((String) getModel().getValue(MSG_LANG))).findAny().ifPresent(
                    msgContent -> {
                        msgContent.setMsgTitle((String) getModel().getValue(MSG_TITLE_HIDE));
                        msgContent.setMsgMain((String) getModel().getValue(MSG_MAIN_HIDE));
                        msgContent.setMsgConclusion((String) getModel().getValue(MSG_CONCLUSION_HIDE));
                    });
            getPageCache().put(MSG_CONTENT_CACHE_KEY, SerializationUtils.toJsonString(msgContentList));
        }
    }

    /**
     * 将编辑器中的文本转为数据库存储的文本，即将汉字文本转为变量
     *
     * @param nameToAlias 汉字文本-变量映射
     */
    private void transferMsgVariable(Map<String, String> nameToAlias, MsgContent msgContent) {
        // An empty map leaves the content unchanged.
        if (nameToAlias.size() > 0) {
            String msgTitleHide = msgContent.getMsgTitle();
            String msgMainHide = msgContent.getMsgMain();
            String msgConclusionHide = msgContent.getMsgConclusion();
            for (Map.Entry<String, String> entry : nameToAlias.entrySet()) {
                // The map key's text before " | " is bracketed and regex-quoted so it is matched
                // literally, e.g. key "Department | dept" with value "f1" turns "[Department]"
                // into "[f1]" in all three texts.
                String key = Pattern.quote("[" + entry.getKey().split(" \\| ")[0] + "]");
                String value = "[" + entry.getValue() + "]";
                msgTitleHide = msgTitleHide.replaceAll(key, value);
                msgMainHide = msgMainHide.replaceAll(key, value);
                msgConclusionHide = msgConclusionHide.replaceAll(key, value);
            }
            msgContent.setMsgTitle(msgTitleHide);
            msgContent.setMsgMain(msgMainHide);
            msgContent.setMsgConclusion(msgConclusionHide);
        }
    }

    /**
     * 初始化推送渠道信息
     */
    private void initMsgChannel() {
        // The combo list ends with the message centre item appended after any channel items.
        QFilter numberFilter = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("number", "!=", "sysnotice");
        List<ComboItem> comboEditList = Lists.newArrayListWithExpectedSize(16);
        DynamicObject[] channelArray = null;
        if (channelArray != null && channelArray.length > 0) {
            for (DynamicObject dynamicObject : channelArray) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(dynamicObject.getString("number"));
                comboItem.setCaption(new LocaleString(dynamicObject.getString("name")));
                comboEditList.add(comboItem);
            }
        }
        // 消息中心放最后
        ComboItem comboItem = new ComboItem();
        // Appended last, so it sits after every other item in the combo.
        comboItem.setValue("msgcenter");
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("消息中心", "WarnSceneMsgEdit_15",
                "hrmp-hrcs-warn-formplugin", new Object[0])));
        comboEditList.add(comboItem);

        ComboEdit comboEdit = this.getView().getControl("pushchannel");
        comboEdit.setComboItems(comboEditList);
        // A record with no channel yet gets msgcenter as its default.
        if (StringUtils.isBlank((String) getModel().getValue("pushchannel"))) {
            getModel().setValue("pushchannel", "msgcenter");
        }
    }

    /**
     * 初始化多语言
     */
    private void initEnabledLang() {
        List<ComboItem> comboEditList = Lists.newArrayListWithExpectedSize(16);
        // One combo item per enabled language, with the language number as its value and its name
        // as the caption.
        List<EnabledLang> enabledLang = InteServiceHelper.getMultiLangEnabledLang();
        for (EnabledLang lang : enabledLang) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(lang.getNumber());
            comboItem.setCaption(new LocaleString(lang.getName()));
            comboEditList.add(comboItem);
        }
        ComboEdit comboEdit = this.getView().getControl(MSG_LANG);
        comboEdit.setComboItems(comboEditList);
        if (StringUtils.isBlank((String) this.getModel().getValue(MSG_LANG))) {
            // With no language set, the current locale's string form, such as "zh_CN", becomes the
            // default.
            this.getModel().setValue(MSG_LANG, Lang.get().getLocale().toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs only after a successful save. The text rows are written before the table rows, so
        // an exception in the first skips the second. Any exception turns the result into a
        // failure carrying its message.
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 汉字文本-变量映射
            Map<String, String> nameToAlias = warnMsgProcessor.getNameToAlias();
            // 保存消息体内容数据
            try {
                saveMsgContent(nameToAlias);
                // 保存字段消息表格数据
                saveMsgTableContent(nameToAlias);
            } catch (Exception e) {
                afterDoOperationEventArgs.getOperationResult().setSuccess(false);
                afterDoOperationEventArgs.getOperationResult().setMessage(e.getMessage());
            }
        }
    }

    /**
     * 保存主表消息表格数据
     */
    private void saveMsgTableContent(Map<String, String> nameToAlias) {
        // A PageCache built from the page id reads the rows that customEvent put into the page
        // cache and flushed before reinvoking the save.
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String mainTableData = pageCache.get("mainTableData");
        // No cached rows means the table was not collected in this save, and the stored table rows
        // are left untouched.
        if (mainTableData == null) {
            return;
        }
        List<Map> list = JSONArray.parseArray(mainTableData, Map.class);
        DynamicObject[] dynamicObjects = queryMsgTableCollection();

        // With nothing stored, every row is inserted, and its fieldseq is its position plus one.
        if (dynamicObjects.length == 0) {
            // 全部新增
            DynamicObject[] saveDys = new DynamicObject[list.size()];
            for (int index = 0; index < list.size(); index++) {
                Map mapTemp = list.get(index);
                DynamicObject dy = createBaseDy("hrcs_warnmsgtable");
                dy.set("titleline", mapTemp.get("titleline"));
                dy.set("dataline", nameToAlias.get(mapTemp.get("dataline")));
                dy.set("seqrule", mapTemp.get("seqrule"));
                dy.set("fieldseq", index + 1);
                saveDys[index] = dy;
            }
            SaveServiceHelper.save(saveDys);
        } else {
            // Rows are matched by position. With 3 stored and 5 sent, 3 are overwritten and 2
            // inserted with fieldseq 4 and 5. With 5 stored and 2 sent, 2 are overwritten and the
            // last 3 ids are deleted. Overwritten rows keep their own fieldseq.
            int dataSourceLength = list.size();
            int msgTableLength = dynamicObjects.length;
            List<DynamicObject> saveDy = Lists.newArrayListWithExpectedSize(dataSourceLength);
            List<DynamicObject> updateDy = Lists.newArrayListWithExpectedSize(dataSourceLength);
            Set<Long> removeIds = Sets.newHashSetWithExpectedSize(msgTableLength);
            for (int index = 0; index < dataSourceLength; index++) {
                Map mapTemp = list.get(index);
                if (index > msgTableLength - 1) {
                    // 新增的数据
                    DynamicObject dy = createBaseDy("hrcs_warnmsgtable");
                    dy.set("titleline", mapTemp.get("titleline"));
                    dy.set("dataline", nameToAlias.get(mapTemp.get("dataline")));
                    dy.set("seqrule", mapTemp.get("seqrule"));
                    dy.set("fieldseq", index + 1);
                    saveDy.add(dy);
                } else {
                    // 修改
                    dynamicObjects[index].set("titleline", mapTemp.get("titleline"));
                    dynamicObjects[index].set("dataline", nameToAlias.get(mapTemp.get("dataline")));
                    dynamicObjects[index].set("seqrule", mapTemp.get("seqrule"));
                    updateDy.add(dynamicObjects[index]);
                }
            }
            if (saveDy.size() > 0) {
                SaveServiceHelper.save(saveDy.toArray(new DynamicObject[saveDy.size()]));
            }
            // Update is called even when the list is empty.
            SaveServiceHelper.update(updateDy.toArray(new DynamicObject[updateDy.size()]));
            // 倘若原仍有剩余的数据，则删除
            while (msgTableLength > dataSourceLength) {
                removeIds.add(dynamicObjects[msgTableLength - 1].getLong("id"));
                msgTableLength--;
            }
            if (removeIds.size() > 0) {
                DeleteServiceHelper.delete("hrcs_warnmsgtable",
                        new QFilter[]{new QFilter("id", "in", removeIds)});
            }
        }
        // The cached rows are dropped so a later save cannot reuse them.
        pageCache.remove("mainTableData");
    }

    private DynamicObject createBaseDy(String entityKey) {
        // Every new row is tied to this record, this form's entity, the selected language and the
        // current channel tab, the same keys the query methods filter on.
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityKey));
        dynamicObject.set("sourceid", getModel().getValue("id"));
        dynamicObject.set("sourcetype", getView().getEntityId());
        dynamicObject.set("localeid", getModel().getValue(MSG_LANG));
        dynamicObject.set("channel", warnMsgProcessor.getCurChannelTab());
        return dynamicObject;
    }

    /**
     * 保存消息体内容数据
     */
    private void saveMsgContent(Map<String, String> nameToAlias) {
        // Reads the message cache through the view's IPageCache service, the same cache
        // getPageCache writes to.
        IPageCache service = this.getView().getService(IPageCache.class);
        String msgContentSrc = service.get(MSG_CONTENT_CACHE_KEY);
        if (StringUtils.isNotBlank(msgContentSrc)) {
            // 缓存当前界面上的msghide数据
            List<MsgContent> msgContentList = SerializationUtils.fromJsonStringToList(msgContentSrc, MsgContent.class);
            // Only rows of the current channel come back, so cache entries for other channels are
            // not written here.
            DynamicObject[] dynamicObjectCollection = queryMsgCollection();
            // With nothing stored, one row is built from the hidden fields and the cached list is
            // not used.
            if (dynamicObjectCollection.length == 0) {
                // 没有数据，新增，只走一条
                MsgContent msgContent = new MsgContent((String) getModel().getValue(MSG_TITLE_HIDE),
                        (String) getModel().getValue(MSG_MAIN_HIDE),
                        (String) getModel().getValue(MSG_CONCLUSION_HIDE));
                transferMsgVariable(nameToAlias, msgContent);

                DynamicObject dynamicObject = createBaseDy("hrcs_warnmsgconf");
                dynamicObject.set("msgtitle", msgContent.getMsgTitle());
                dynamicObject.set("msgmain", msgContent.getMsgMain());
                dynamicObject.set("msgconclusion", msgContent.getMsgConclusion());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } else {
                // 将缓存中的数据更新到msgContentList中去，再统一进行更新
                Stream.of(dynamicObjectCollection)
                        .forEach(dy -> msgContentList.stream()
                                .filter(msgContent -> msgContent.getChannel()
                                        .equals(dy.getString("channel")) && msgContent.getLocaleId()
                                        .equals(dy.getString("localeid")))
                                .findAny()
                                .ifPresent(content -> {
                                    transferMsgVariable(nameToAlias, content);
                                    dy.set("msgtitle", content.getMsgTitle());
                                    dy.set("msgmain", content.getMsgMain());
                                    dy.set("msgconclusion", content.getMsgConclusion());
                                }));
                SaveServiceHelper.update(dynamicObjectCollection);
            }
            // The cache is cleared once its entries are written, so the next edit starts a fresh
            // list.
            service.remove(MSG_CONTENT_CACHE_KEY);
        } else {
            // No cache: a new row is built straight from the hidden fields and saved.
            MsgContent msgContent = new MsgContent((String) getModel().getValue(MSG_TITLE_HIDE),
                    (String) getModel().getValue(MSG_MAIN_HIDE),
                    (String) getModel().getValue(MSG_CONCLUSION_HIDE));
            transferMsgVariable(nameToAlias, msgContent);

            DynamicObject dynamicObject = createBaseDy("hrcs_warnmsgconf");
            dynamicObject.set("channel", warnMsgProcessor.getCurChannelTab());
            dynamicObject.set("msgtitle", msgContent.getMsgTitle());
            dynamicObject.set("msgmain", msgContent.getMsgMain());
            dynamicObject.set("msgconclusion", msgContent.getMsgConclusion());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 初始化代码编辑器
     */
    private void initCodeMirror() {
        // Reverses transferMsgVariable for display: every alias is replaced by the display-name
        // part before "|", e.g. alias "f1" mapped to "Department | dept" shows as "Department".
        Map<String, String> aliasToName = warnMsgProcessor.getAliasToName();
        String msgTitleHide = (String) getModel().getValue(MSG_TITLE_HIDE);
        String msgMainHide = (String) getModel().getValue(MSG_MAIN_HIDE);
        String msgConclusionHide = (String) getModel().getValue(MSG_CONCLUSION_HIDE);

        for (Map.Entry<String, String> entry : aliasToName.entrySet()) {
            String value = entry.getValue().contains("|") ? entry.getValue().split("\\|")[0].trim() : entry.getValue();
            msgTitleHide = msgTitleHide.replace(entry.getKey(), value);
            msgConclusionHide = msgConclusionHide.replace(entry.getKey(), value);
            msgMainHide = msgMainHide.replace(entry.getKey(), value);
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The conclusion text goes to the editor keyed "msgcontent", the key whose
        // returnMsgContentText event writes back into the conclusion field.
        warnMsgProcessor.updateMsgContentTextData("msgtitle", "init",
                msgTitleHide, status.name());
        warnMsgProcessor.updateMsgContentTextData("msgmain", "init", msgMainHide,
                status.name());
        warnMsgProcessor.updateMsgContentTextData("msgcontent", "init", msgConclusionHide,
                status.name());
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        String eventName = customEventArgs.getEventName();
        // Each editor event copies its text into the matching hidden field, keeping the model in
        // step with what the user typed.
        if ("returnMsgContentText".equals(eventName)) {
            String args = customEventArgs.getEventArgs();
            getModel().setValue(MSG_CONCLUSION_HIDE, args);
        } else if ("returnMsgTitleText".equals(eventName)) {
            // 消息内容编辑器中消息标题改动
            String args = customEventArgs.getEventArgs();
            getModel().setValue(MSG_TITLE_HIDE, args);
        } else if ("returnMsgMainText".equals(eventName)) {
            // 消息内容编辑器中消息内容改动
            String args = customEventArgs.getEventArgs();
            getModel().setValue(MSG_MAIN_HIDE, args);
        } else if ("returnCurFocusText".equals(eventName)) {
            // 当前焦点应聚集在主表、消息标题、消息内容、消息结论的哪个控件
            getPageCache().put("CurFocusTextKey", customEventArgs.getEventArgs());
        } else if ("getAllMainTableData".equals(eventName)) {
            // Reply to the table request made in beforeDoOperation; the validation flag is cached
            // first, and a failed check stops here, leaving the save cancelled.
            String eventArgs = customEventArgs.getEventArgs();
            JSONObject allMainTableData = JSON.parseObject(eventArgs);
            JSONArray dataSource = allMainTableData.getJSONArray("dataSource");
            boolean succeed = allMainTableData.getBooleanValue("successed");
            getPageCache().put("mainTableCheckFlag", String.valueOf(succeed));
            String opKey = allMainTableData.getString("opKey");
            if (!succeed) {
                return;
            }
            // saveChanges flushes the rows before the operation is reinvoked, so
            // saveMsgTableContent can read them.
            getPageCache().put("mainTableData", dataSource.toJSONString());
            getPageCache().saveChanges();
            OperateOption operateOption = OperateOption.create();
            // Setting this variable lets the reinvoked save pass the check in beforeDoOperation
            // instead of being cancelled again.
            operateOption.setVariableValue(MSG_TABLE_UPDATED, "true");
            this.getView().invokeOperation(opKey, operateOption);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Clicking a table cell clears the focus key, so a tree double click inserts nothing until
        // an editor reports focus again.
        getPageCache().put("CurFocusTextKey", null);
    }
}
