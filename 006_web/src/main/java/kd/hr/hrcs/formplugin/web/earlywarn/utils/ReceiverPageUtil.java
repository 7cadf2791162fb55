/*
 * Builds and removes the receiver tags on a warning-message receiver page, keeping them in step
 * with receiver lists that are cached as JSON in the page cache under the keys "prerelation",
 * "role", "org" and "user". getMessageReceiverByType reads a list back from the cache,
 * cacheMsgReceiver stores a new list and returns the old one, and updateSelCount adds up all four
 * lists to fill the "已选(n)" label. buildLabel makes each tag a panel keyed type + id + "title".
 * delReceiverControl rebuilds the same keys by appending "title" to the item ids it is given. The
 * rebuild methods delete before they add, so no tag appears twice, and then push the changes to
 * the parent form with sendFormAction.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiverType;

/**
 * @Description：自定义预警消息接收者的布局工具类
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPageUtil {

    /**
     * 全量重建接收者标签布局，先删除已有标签，避免标签重复
     */
    public static void rebuildAllLabel(IFormView view, List<WarnMessageReceiverType> receiverTypeList) {
        // The tag containers belong to the parent form. The child view is used only to send the
        // form action that refreshes that parent.
        IFormView parentView = view.getParentView();
        // Clearing every container before adding means a receiver that was already shown is not
        // added a second time.
        delAllReceiverControl(parentView);

        buildAllLabel(parentView, receiverTypeList);
        // 发送自定义请求刷新父form界面样式
        view.sendFormAction(parentView);
    }

    /**
     * 重建接收者标签布局
     */
    public static void rebuildLabel(IFormView view, IFormView parentView, String receiverType,
        List<WarnMessageReceiver> receivers, List<String> removeItems) {
        // Each entry in removeItems must be in the form type + id, for example "role42". Appending
        // "title" then gives "role42title", the key that addTitle gave the panel.
        delReceiverControl(parentView, receiverType, removeItems);

        buildLabel(parentView, receiverType, receivers);
        // The total comes from the page cache, not from the tags. The caller must cache the new
        // receivers first, for example with cacheMsgReceiver, or the label shows the old total.
        updateSelCount(parentView);

        parentView.updateView("flexpanelap");
        // 发送自定义请求刷新父form界面样式
        view.sendFormAction(parentView);
    }

    /**
     * 部分布局
     */
    public static void buildLabel(IFormView parentView, String receiverType, List<WarnMessageReceiver> receivers, List<String> removeItems) {
        // Does the same delete-then-add as rebuildLabel, but leaves the count, the updateView call
        // and the sendFormAction call to the caller.
        delReceiverControl(parentView, receiverType, removeItems);

        buildLabel(parentView, receiverType, receivers);

    }

    /**
     * Only entries whose type is "role" produce labels; every other type is skipped. Because
     * equals is called on it, each type must be non-null, and a role entry must have a non-null
     * receiver list.
     */
    private static void buildAllLabel(IFormView view, List<WarnMessageReceiverType> receiverTypeList) {
        if (CollectionUtils.isEmpty(receiverTypeList)) {
            return;
        }
        for (WarnMessageReceiverType warnMessageReceiverType : receiverTypeList) {
            String type = warnMessageReceiverType.getType();
            List<WarnMessageReceiver> receivers = warnMessageReceiverType.getReceivers();
            Container container = null;
            if (type.equals("role")) {
                container = view.getControl("roleflexpanelap");
                for (WarnMessageReceiver receiver : receivers) {
                    LabelAp label = new LabelAp();
                    // These labels are keyed "labelKey_" + id rather than in the panel form that
                    // buildLabel uses. delAllReceiverControl still removes them, because it
                    // deletes every child of the container whatever its key.
                    label.setId("labelKey_" + receiver.getId());
                    label.setKey("labelKey_" + receiver.getId());
                    // 作为盒子的label
                    label.setName(new LocaleString(receiver.getName() + "×"));
                    label.setAutoTextWrap(false);
                    label.setWidth(new LocaleString("122px"));
                    label.setParentId("roleflexpanelap");
                    label.setLabelStyle("2");
                    label.setForeColor("#999999");
                    label.setClickable(true);

                    List<Map<String, Object>> items = new ArrayList<>();
                    items.add(label.createControl());
                    container.addControls(items);
                }
            }
        }
    }

    /**
     * A null or empty list returns at once, and an unrecognised type adds nothing. For example,
     * type "org" with receiver id "7" adds panel "org7title" to "orgflexpanelap", holding label
     * "org7" and icon "cbwarnorg7".
     */
    private static void buildLabel(IFormView view, String receiverType, List<WarnMessageReceiver> receivers) {
        if (CollectionUtils.isEmpty(receivers)) {
            return;
        }

        Container container = null;
        if ("prerelation".equals(receiverType)) {
            container = view.getControl("prerelationap");

            for (WarnMessageReceiver receiver : receivers) {
                List<Map<String, Object>> items = new ArrayList<>();
                FlexPanelAp flexPanelAp = addTitle("prerelation" + receiver.getId(), receiver.getName(), null, true);
                items.add(flexPanelAp.createControl());
                container.addControls(items);
            }

        } else if ("role".equals(receiverType)) {
            container = view.getControl("roleflexpanelap");

            for (WarnMessageReceiver receiver : receivers) {
                List<Map<String, Object>> items = new ArrayList<>();
                FlexPanelAp flexPanelAp = addTitle("role" + receiver.getId(), receiver.getName(), null, true);
                items.add(flexPanelAp.createControl());
                container.addControls(items);
            }
        } else if ("org".equals(receiverType)) {
            container = view.getControl("orgflexpanelap");

            for (WarnMessageReceiver receiver : receivers) {
                List<Map<String, Object>> items = new ArrayList<>();
                FlexPanelAp flexPanelAp = addTitle("org" + receiver.getId(), receiver.getName(), null, true);
                items.add(flexPanelAp.createControl());
                container.addControls(items);
            }
        } else if ("user".equals(receiverType)) {

            container = view.getControl("userflexpanelap");

            for (WarnMessageReceiver receiver : receivers) {
                List<Map<String, Object>> items = new ArrayList<>();
                FlexPanelAp flexPanelAp = addTitle("user" + receiver.getId(), receiver.getName(), null, true);
                items.add(flexPanelAp.createControl());
                container.addControls(items);
            }

        }

    }

    /**
     * Wraps addControlTitle's label and icon in a fixed 150px row panel keyed panelId + "title".
     * The panel has a light background, a 1px border on all four sides and a 5px bottom margin.
     */
    public static FlexPanelAp addTitle(String panelId, String labelName, String labelDescription, boolean hasNotLimit) {
        //创建标签所在的面板
        FlexPanelAp titlePanel = createRowFlexPanelAp(panelId + "title", 0, "row", "stretch", false);

        titlePanel.setWidth(new LocaleString("150px"));
        titlePanel.setBackColor("#fafafa");

        Style style = new Style();
        Border border = new Border();
        String borderStyle = "1px_solid_#f1f1f1";
        border.setLeft(borderStyle);
        border.setRight(borderStyle);
        border.setTop(borderStyle);
        border.setBottom(borderStyle);
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setBottom("5px");
        style.setMargin(margin);

        titlePanel.setJustifyContent("flex-start");
        addControlTitle(panelId, labelName, labelDescription, titlePanel, hasNotLimit);
        titlePanel.setAlignItems("center");
        titlePanel.setStyle(style);

        return titlePanel;
    }

    /**
     * Adds the label before the icon, so in the row panel the close icon sits after the name. The
     * label's key is panelId itself and the icon's key is "cbwarn" + panelId.
     */
    private static void addControlTitle(String panelId,String labelName, String labelDescription, FlexPanelAp fieldPanel, boolean hasNotLimit) {
        //控件删除图标
        String warnVectorApId = "cbwarn" + panelId;
        VectorAp warnVectorAp = new VectorAp();
        warnVectorAp.setId(warnVectorApId);
        warnVectorAp.setKey(warnVectorApId);
        warnVectorAp.setNeedHoverClass(false);
        warnVectorAp.setfontClass("kdfont kdfont-guanbi8");
        warnVectorAp.setStyle(new Style(){
            {
                setMargin(new Margin(){{
                    setRight("4px");
                }});
            }
        });

        LabelAp titleLabel = new LabelAp();
        String labelId = panelId;
        titleLabel.setId(labelId);
        titleLabel.setKey(labelId);
        titleLabel.setName(new LocaleString(labelName));
        titleLabel.setForeColor("#666");
        titleLabel.setFontSize(12);
        titleLabel.setTextAlign("left");
        titleLabel.setWidth(new LocaleString("150px"));

        // With a description, the text is shown as a tooltip on the label. Without one, the panel
        // gets 16px of right padding instead.
        if (HRStringUtils.isNotEmpty(labelDescription)) {
            titleLabel.setCtlTips(new Tips() {
                private static final long serialVersionUID = -4763251004308201843L;
                {
                    setType("text");
                    setContent(new LocaleString(labelDescription));
                }
            });
        } else {
            fieldPanel.setStyle(new Style() {
                {
                    setPadding(new Padding() {
                        {
                            setRight("16px");
                        }
                    });
                }
            });
        }
        fieldPanel.getItems().add(titleLabel);

        fieldPanel.getItems().add(warnVectorAp);
    }

    /**
     * Despite the name, the direction is whatever the caller passes in. Children are always
     * centred on the cross axis.
     */
    public static FlexPanelAp createRowFlexPanelAp(String flexKey, Integer grow, String direction, String alignSelf,
        boolean isWrap) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexKey);
        flexPanelAp.setWrap(isWrap);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignSelf(alignSelf);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setGrow(grow);
        return flexPanelAp;
    }

    /**
     * Takes each container's current child keys and deletes all of them, so every tag is removed,
     * whichever method built it.
     */
    private static void delAllReceiverControl(IFormView view) {
        //预关联下受影响人
        Container preRelContainer = view.getControl("prerelationap");
        String[] preRelItems = preRelContainer.getItems().stream().map(it -> it.getKey()).toArray(String[]::new);
        preRelContainer.deleteControls(preRelItems);

        //角色
        Container roleContainer = view.getControl("roleflexpanelap");
        String[] roleItems = roleContainer.getItems().stream().map(it -> it.getKey()).toArray(String[]::new);
        roleContainer.deleteControls(roleItems);
        //组织
        Container orgContainer = view.getControl("orgflexpanelap");
        String[] orgItems = orgContainer.getItems().stream().map(it -> it.getKey()).toArray(String[]::new);
        orgContainer.deleteControls(orgItems);
        //个人
        Container userContainer = view.getControl("userflexpanelap");
        String[] userItems = userContainer.getItems().stream().map(it -> it.getKey()).toArray(String[]::new);
        userContainer.deleteControls(userItems);
        // This sends the action to the given view's own parent. rebuildAllLabel passes the parent
        // view in here, so the action goes one level higher.
        view.sendFormAction(view.getParentView());

    }

    /**
     * 删除该标签下的联动控件
     *
     * @param view
     * @param receiverType
     * @param removeItems
     */
    private static void delReceiverControl(IFormView view, String receiverType, List<String> removeItems) {
        //根据receiverType删除容器下的标签
        if ("prerelation".equals(receiverType)) {

            // Removal works only on the keys it is given, and an unrecognised type removes
            // nothing. For a known type, removeItems must be non-null.
            Container preRelContainer = view.getControl("prerelationap");

            List<String> collect = removeItems.stream().map(it -> it + "title").collect(Collectors.toList());
            String[] preRelItems = collect.stream().toArray(String[]::new);
            preRelContainer.deleteControls(preRelItems);

            Container flexPanel = view.getControl("advconap");
            // After deleting, the matching collapsible container is expanded.
            flexPanel.setCollapse(false);

        } else if ("role".equals(receiverType)) {

            Container roleContainer = view.getControl("roleflexpanelap");
            List<String> collect = removeItems.stream().map(it -> it + "title").collect(Collectors.toList());
            String[] roleItems = collect.stream().toArray(String[]::new);
            roleContainer.deleteControls(roleItems);

            Container flexPanel = view.getControl("roleadvconap");
            flexPanel.setCollapse(false);
        } else if ("org".equals(receiverType)) {
            Container orgContainer = view.getControl("orgflexpanelap");
            List<String> collect = removeItems.stream().map(it -> it + "title").collect(Collectors.toList());
            String[] orgItems = collect.stream().toArray(String[]::new);
            orgContainer.deleteControls(orgItems);

            Container flexPanel = view.getControl("orgadvconap");
            flexPanel.setCollapse(false);
        } else if ("user".equals(receiverType)) {

            Container userContainer = view.getControl("userflexpanelap");
            List<String> collect = removeItems.stream().map(it -> it + "title").collect(Collectors.toList());
            String[] userItems = collect.stream().toArray(String[]::new);
            userContainer.deleteControls(userItems);

            Container flexPanel = view.getControl("useradvconap");
            flexPanel.setCollapse(false);
        }
    }

    /**
     * 从页面缓存反序列化取出接收者
     *
     * @param view
     * @param receiverType
     * @return
     */
    public static List<WarnMessageReceiver> getMessageReceiverByType(IFormView view, String receiverType) {
        //取出缓存的信息
        String json = view.getPageCache().get(receiverType);
        // When there is no cached value or it is empty, a new empty list is returned. Changes the
        // caller makes to the returned list do not reach the cache until it is written back.
        List<WarnMessageReceiver> receivers = Lists.newArrayListWithCapacity(16);
        if (!StringUtils.isEmpty(json)) {
            receivers = SerializationUtils.fromJsonStringToList(json, WarnMessageReceiver.class);
        }
        return receivers;
    }

    /**
     * 取旧值，存新值
     *
     * @param view
     * @param receiverType
     * @param receivers
     * @return
     */
    public static List<WarnMessageReceiver> cacheMsgReceiver(IFormView view, String receiverType, List<WarnMessageReceiver> receivers) {
        //取出缓存的信息
        String json = view.getPageCache().get(receiverType);
        List<WarnMessageReceiver> oldReceivers = Lists.newArrayListWithCapacity(16);
        if (!StringUtils.isEmpty(json)) {
            // The old value is read before the new list replaces it under the same key, so the
            // caller can compare the two, for example to find items to remove.
            oldReceivers = SerializationUtils.fromJsonStringToList(json, WarnMessageReceiver.class);
        }
        view.getPageCache().put(receiverType, SerializationUtils.toJsonString(receivers));

        return oldReceivers;
    }

    /**
     * 缓存tab页
     *
     * @param formView
     */
    public static void putTabPageIdToCache(IFormView formView, String tab, String tabPageId) {
        // The cache key is the tab name plus "tabPageId", for example "roletabPageId". getTabView
        // reads the same key.
        formView.getPageCache().put(tab + "tabPageId", tabPageId);
    }

    /**
     * 获取tab页
     *
     * @param parentView
     * @return
     */
    public static IFormView getTabView(IFormView parentView, String tab) {
        // The page id stored by putTabPageIdToCache is used to look up that tab's view.
        return parentView.getViewNoPlugin(parentView.getPageCache().get(tab + "tabPageId"));
    }

    /**
     * 更新标题汇总信息
     *
     * @param view
     */
    public static void updateSelCount(IFormView view) {
        Label labelAp = view.getControl("labelap1");
        int count = getCount(view);
        // For example, two roles and three users in the cache give 已选(5). A receiver that appears
        // under two types is counted twice.
        String receiverCount = String.format(ResManager.loadKDString("已选(%s)", "ReceiverPageUtil_0", "hrmp-hrcs-warn-formplugin", new Object[0]), count);
        labelAp.setText(receiverCount);
    }

    private static int getCount(IFormView view) {
        List<WarnMessageReceiver> preRelReceivers = ReceiverPageUtil.getMessageReceiverByType(view, "prerelation");
        List<WarnMessageReceiver> roleReceivers = ReceiverPageUtil.getMessageReceiverByType(view, "role");
        List<WarnMessageReceiver> orgReceivers = ReceiverPageUtil.getMessageReceiverByType(view, "org");
        List<WarnMessageReceiver> userReceivers = ReceiverPageUtil.getMessageReceiverByType(view, "user");
        return preRelReceivers.size() + roleReceivers.size() + orgReceivers.size() + userReceivers.size();
    }

    public static void clearCacheMsgReceiver(IFormView view) {
        List<WarnMessageReceiver> messageReceiverByType = getMessageReceiverByType(view, "prerelation");
        // Ids are lowercased and prefixed with the type, for example "role" + "ab1".
        // delReceiverControl then appends "title" to form the panel key.
        List<String> oldReceiverIds = messageReceiverByType.stream()
            .map(it -> "prerelation" + it.getId().toLowerCase())
            .collect(Collectors.toList());
        delReceiverControl(view, "prerelation", oldReceiverIds);

        List<WarnMessageReceiver> roleType = getMessageReceiverByType(view, "role");
        List<String> oldRoleReceiverIds = roleType.stream()
            .map(it -> "role" + it.getId().toLowerCase())
            .collect(Collectors.toList());
        delReceiverControl(view, "role", oldRoleReceiverIds);

        List<WarnMessageReceiver> orgType = getMessageReceiverByType(view, "org");
        List<String> oldOrgReceiverIds = orgType.stream()
            .map(it -> "org" + it.getId().toLowerCase())
            .collect(Collectors.toList());
        delReceiverControl(view, "org", oldOrgReceiverIds);

        List<WarnMessageReceiver> userType = getMessageReceiverByType(view, "user");
        List<String> oldUserReceiverIds = userType.stream()
            .map(it -> "user" + it.getId().toLowerCase())
            .collect(Collectors.toList());
        delReceiverControl(view, "user", oldUserReceiverIds);


        //更新标题数量
        Label labelAp = view.getControl("labelap1");
        //已选人员数量
        int count = 0;
        // The label is set straight to 0 instead of recounting, because the cache entries are
        // emptied next.
        String receiverCount = String.format(ResManager.loadKDString("已选(%s)", "ReceiverPageUtil_0", "hrmp-hrcs-warn-formplugin", new Object[0]), count);
        labelAp.setText(receiverCount);
        // The keys are set to empty strings rather than removed. getMessageReceiverByType treats
        // an empty string as "no receivers".
        view.getPageCache().put("prerelation", "");
        view.getPageCache().put("role", "");
        view.getPageCache().put("org", "");
        view.getPageCache().put("user", "");

        Tab tab = view.getControl("tabap");
        // Switches back to the "tabpageap" tab.
        tab.activeTab("tabpageap");

        EntryGrid entryGrid = view.getControl("entryentity_rc");
        // Passing an empty index array clears the row selection in "entryentity_rc".
        entryGrid.selectRows(new int[] {}, 0);
    }
}
