/*
 * Builds and drives the dynamic permission-dimension editor. createCustomControlPanel turns
 * row-type dimensions into flex-panel metadata, choosing per showtype between checkboxes, a
 * base-data F7, a vector-plus-HTML field or one field per structure project, and records each
 * generated control under its key in a map that cacheControl stores as the controlMap custom
 * parameter. registerProperty later reads that map to register matching properties on a cloned
 * entity type. dinamicSetCtrl binds runtime controls by key prefix, the doCustom*Action methods
 * open modal tree pickers, and handlePropertyChanged writes selections into the main page cache
 * through DimensionHelper.cacheDim.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.model.PermTreeNode;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The instance methods are the default IRoleDimF7CustomFilterPlugin behaviour: addCheckBoxField
 * hands a new instance to HRPluginProxy, so when no extension contributes a filter, the null from
 * addEnumDimCustomFilters is dropped and no enum values are removed. All other members are static
 * and keep no state of their own; they only work on the metadata objects, views and maps passed
 * in.
 */
@ExcludeFromJacocoGeneratedReport
public class DynamicControlHelper implements IRoleDimF7CustomFilterPlugin {

    private static final Log LOGGER = LogFactory.getLog(DynamicControlHelper.class);


    /**
     * Shorthand for a wrapping row panel that stretches itself; callers that need no wrapping or a
     * column direction use the five-argument overload instead.
     */
    public static FlexPanelAp createRowFlexPanelAp(String flexKey, Integer grow) {
        return createRowFlexPanelAp(flexKey, grow, "row", "stretch", true);
    }

    /**
     * Every panel built here starts with 12px font and centred cross-axis items. Callers that want
     * another alignment, such as adjustCtrlStyle or addTeamBlockControl, override it after
     * creation. grow is applied as given, so 0 keeps the panel at its content size and 1 lets it
     * take spare space.
     */
    public static FlexPanelAp createRowFlexPanelAp(String flexKey, Integer grow, String direction, String alignSelf, boolean isWrap) {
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
     * Builds the tree-style field: a bordered row holding an HTML area for the selected values and
     * a clickable search icon. The generated key of that bordered row is written into control as
     * htmlPanelControlKey, which handlePropertyChanged later lowercases to grey out or restore its
     * background when the not-limit box changes. tempPanel is restyled in place, so any style it
     * had before is replaced.
     */
    public static void createCustomControl(Map<String, String> control, FlexPanelAp tempPanel, String vectorKey,
                                           String htmlKey, String viewKey, boolean viewStatus) {
        // This id keys the bordered container. A separate id is generated for the inner HTML
        // panel, so the key recorded in control points at the outer box, not at the HTML content.
        String fakeFieldId = genControlId("fakeField");

        // 默认设置生成一个控件id
        String htmlPanelId = genControlId("htmlPanel");
        control.put("htmlPanelControlKey", fakeFieldId);

        FlexPanelAp htmlPanel = createHtmlAp(htmlKey, htmlPanelId);
        VectorAp vectorAp = createVectorAp(vectorKey);
        VectorAp viewVectorAp = createVectorAp(viewKey);

        viewVectorAp.setfontClass("kdfont kdfont-chakanjichuziliao");

        FlexPanelAp fakeFieldPanel = createManContainer(fakeFieldId);
        fakeFieldPanel.setRadius("2px");
        // The double-brace subclasses set a 1px light-grey border on all four sides and 8px right
        // padding; they replace the empty Style installed by createManContainer.
        fakeFieldPanel.setStyle(new Style() {{
            setBorder(new Border() {{
                setLeft("1px_solid_#d9d9d9");
                setRight("1px_solid_#d9d9d9");
                setTop("1px_solid_#d9d9d9");
                setBottom("1px_solid_#d9d9d9");
            }});
            setPadding(new Padding() {{
                setLeft("0px");
                setRight("8px");
            }});
        }});

        // In view mode the box takes the platform's disabled-background variable; otherwise no
        // explicit colour is set on it.
        if (viewStatus) {
            // 设置查看状态下的背景色
            fakeFieldPanel.setBackColor("var(--disabled-contain-bg)");
        }

        fakeFieldPanel.getItems().add(htmlPanel);
        fakeFieldPanel.getItems().add(vectorAp);

        // Switches tempPanel to a clipped, non-wrapping row with space-between before the box is
        // added, so the HTML area and icon sit on one line at opposite ends.
        adjustCtrlStyle(tempPanel);

        tempPanel.getItems().add(fakeFieldPanel);
    }

    /**
     * Builds one structure-project row for a team-block dimension: a fixed 33px white box holding
     * a grey classification label with a tooltip, an HTML value area, the search icon and a view
     * icon. Unlike createCustomCommonControl it writes into no control map; addTeamBlockControl
     * records the vector and HTML keys itself. item becomes the label text and structName feeds
     * the label tooltip.
     */
    public static FlexPanelAp createCustomOTControl(String vectorKey, String htmlKey, String viewKey, String item, boolean viewStatus, String structName) {
        String otFakeFieldId = genControlId("orgTeamfakeField");
        FlexPanelAp otFieldPanel = createManContainer(otFakeFieldId);
        otFieldPanel.setBackColor("#FFFFFF");
        otFieldPanel.setRadius("2px");
        // The fixed 33px height is the per-row unit that addTeamBlockControl adds 10px of spacing
        // to when it sizes the column of rows.
        otFieldPanel.setHeight(new LocaleString(33 + "px"));
        otFieldPanel.setGrow(0);

        String fakeFieldId = genControlId("orgTeamfakeField");
        // 默认设置生成一个控件id
        String htmlPanelId = genControlId("orgTeamHtmlPanel");
        FlexPanelAp htmlPanel = createOTHtmlAp(htmlKey, htmlPanelId, item, structName);
        VectorAp adminOrgVectorAp = createVectorAp(vectorKey);
        VectorAp viewVectorAp = createVectorAp(viewKey);
        viewVectorAp.setVisible("");
        viewVectorAp.setfontClass("kdfont kdfont-chakanjichuziliao");

        FlexPanelAp fakeFieldPanel = createManContainer(fakeFieldId);
        fakeFieldPanel.setRadius("2px");
        fakeFieldPanel.setStyle(new Style() {{
            setPadding(new Padding() {{
                setRight("8px");
            }});
            setBorder(new Border() {{
                setTop("1px_solid_#D9D9D9");
                setBottom("1px_solid_#D9D9D9");
                setLeft("1px_solid_#D9D9D9");
                setRight("1px_solid_#D9D9D9");
            }});
        }});
        fakeFieldPanel.getItems().add(htmlPanel);
        fakeFieldPanel.getItems().add(adminOrgVectorAp);
        fakeFieldPanel.getItems().add(viewVectorAp);

        otFieldPanel.getItems().add(fakeFieldPanel);

        // Passing a Style with an empty Margin replaces the row's style outright and, unlike the
        // single-argument overload, aligns items to the top.
        adjustCtrlStyle(otFieldPanel, new Style() {{
            setMargin(new Margin() {{
            }});
        }});

        // The view-mode background is applied last, so it overrides the white set when the box was
        // created.
        if (viewStatus) {
            // 设置查看状态下的背景色
            otFieldPanel.setBackColor("var(--disabled-contain-bg)");
        }
        return otFieldPanel;
    }

    /**
     * Same layout as createCustomOTControl without the classification label or view icon; the list
     * and checkbox dimensions use it when dynamic conditions exist. The outer box key is stored in
     * control as htmlPanelControlKey. Callers pass their not-limit map here, which is how
     * handlePropertyChanged later finds the box to recolour for list dimensions.
     */
    public static FlexPanelAp createCustomCommonControl(Map<String, String> control, String vectorKey, String htmlKey, String viewKey, boolean viewStatus) {
        String otFakeFieldId = genControlId("orgTeamfakeField");
        control.put("htmlPanelControlKey", otFakeFieldId);

        FlexPanelAp otFieldPanel = createManContainer(otFakeFieldId);
        otFieldPanel.setBackColor("#FFFFFF");

        otFieldPanel.setRadius("2px");
        otFieldPanel.setHeight(new LocaleString(33 + "px"));
        otFieldPanel.setGrow(0);

        // Both ids share the orgTeamfakeField prefix but are generated separately: one for the
        // fixed-height outer box and one for the bordered inner row.
        String fakeFieldId = genControlId("orgTeamfakeField");
        String htmlPanelId = genControlId("orgTeamHtmlPanel");
        FlexPanelAp htmlPanel = createCommonHtmlAp(htmlKey, htmlPanelId);
        VectorAp adminOrgVectorAp = createVectorAp(vectorKey);

        FlexPanelAp fakeFieldPanel = createManContainer(fakeFieldId);
        fakeFieldPanel.setRadius("2px");
        fakeFieldPanel.setStyle(new Style() {{
            setPadding(new Padding() {{
                setRight("8px");
            }});
            setBorder(new Border() {{
                setTop("1px_solid_#D9D9D9");
                setBottom("1px_solid_#D9D9D9");
                setLeft("1px_solid_#D9D9D9");
                setRight("1px_solid_#D9D9D9");
            }});
        }});
        fakeFieldPanel.getItems().add(htmlPanel);
        fakeFieldPanel.getItems().add(adminOrgVectorAp);

        otFieldPanel.getItems().add(fakeFieldPanel);

        adjustCtrlStyle(otFieldPanel, new Style() {{
            setMargin(new Margin() {{
            }});
        }});

        if (viewStatus) {
            // 设置查看状态下的背景色
            otFieldPanel.setBackColor("var(--disabled-contain-bg)");
        }
        return otFieldPanel;
    }

    /**
     * Base for every bordered field box: a non-wrapping, growing row at full width, with a fresh
     * empty Style that callers usually replace.
     */
    private static FlexPanelAp createManContainer(String fakeFieldId) {
        FlexPanelAp fakeFieldPanel = createRowFlexPanelAp(fakeFieldId, 1, "row", "stretch", false);
        fakeFieldPanel.setWidth(new LocaleString("100%"));

        Style fakeFieldStyle = new Style();
        fakeFieldPanel.setStyle(fakeFieldStyle);
        return fakeFieldPanel;
    }

    /**
     * Turns the team-block content panel into a non-wrapping column whose rows stretch to full
     * width, so each structure-project row stacks under the previous one.
     */
    private static void adjustOTCtrlStyle(FlexPanelAp tempPanel) {
        tempPanel.setDirection("column");
        tempPanel.setJustifyContent("flex-start");
        tempPanel.setAlignItems("stretch");
        tempPanel.setWrap(false);
    }

    /**
     * Lays the tree field out as a single clipped row with the HTML area and icon at opposite ends
     * and 8px left padding. The new Style discards any margin or padding tempPanel had.
     */
    private static void adjustCtrlStyle(FlexPanelAp tempPanel) {
        tempPanel.setOverflow("hidden");
        tempPanel.setDirection("row");
        tempPanel.setJustifyContent("space-between");
        tempPanel.setWrap(false);
        Style tempPanelStyle = new Style();
        Padding tempPanelPadding = new Padding();
        tempPanelPadding.setLeft("8px");
        tempPanelStyle.setPadding(tempPanelPadding);
        tempPanel.setStyle(tempPanelStyle);
    }

    /**
     * Variant used by the OT and common builders. It gives the same row layout, but aligns items
     * to the top and installs the caller's Style in one piece.
     */
    private static void adjustCtrlStyle(FlexPanelAp tempPanel, Style style) {
        tempPanel.setOverflow("hidden");
        tempPanel.setDirection("row");
        tempPanel.setJustifyContent("space-between");
        tempPanel.setAlignItems("flex-start");
        tempPanel.setWrap(false);
        tempPanel.setStyle(style);
    }

    /**
     * Label base: id and key are both labelKey, the text comes from name, the colour is blue and
     * the corners are rounded by 10px. createOTHtmlAp overrides the colour afterwards.
     */
    private static LabelAp createLabelAp(String labelKey, String panelId, String name) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelKey);
        labelAp.setKey(labelKey);
        labelAp.setName(new LocaleString(name));
        labelAp.setForeColor("#0E5FD8");
        labelAp.setRadius("10px");
        return labelAp;
    }

    /**
     * Value area for the tree field: a clipped row at 80% width holding an HTML control that
     * starts as an empty placeholder div. Its content is replaced at runtime, for example by
     * handlePropertyChanged with a read-only container.
     */
    private static FlexPanelAp createHtmlAp(String htmlKey, String htmlPanelId) {
        FlexPanelAp htmlPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        HtmlAp htmlAp = new HtmlAp();
        htmlAp.setGrow(1);
        htmlAp.setShrink(1);
        htmlAp.setKey(htmlKey);
        htmlAp.setHtmlContent("<div class='hrcs_datapermempty'></div>");
        htmlPanel.setWidth(new LocaleString("80%"));
        htmlPanel.setOverflow("hidden");
        htmlPanel.getItems().add(htmlAp);
        return htmlPanel;
    }

    /**
     * Builds the left classification label plus the value area for one structure project. The
     * tooltip depends on structName: when it is empty the fixed include-subordinates text is used;
     * otherwise the format string receives structName twice and then name. For a project named A
     * with relied-on structure B, the three slots read B, B, A.
     */
    private static FlexPanelAp createOTHtmlAp(String htmlKey, String htmlPanelId, String name, String structName) {
        FlexPanelAp htmlPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        String fakeLabelFieldId = genControlId("labelPanel");

        LabelAp labelAp = createLabelAp(fakeLabelFieldId, fakeLabelFieldId, name);
        labelAp.setForeColor("#212121");
        labelAp.setStyle(new Style() {{
            setPadding(new Padding() {{
                setLeft("7px");
                setRight("2px");
            }});
        }});
        labelAp.setTextAlign("right");
        // A fixed 122px width with right-aligned text gives every structure-project row a label
        // column of the same size.
        labelAp.setWidth(new LocaleString("122px"));
        final LocaleString crossotTips
                = StringUtils.isEmpty(structName) ?
                new LocaleString(ResManager.loadKDString("当前组织架构支持包含下级授权，当开启包含下级时，默认角色下用户有下级组织权限。",
                        "DynamicControlHelper_7",
                        "hrmp-hrcs-business", new Object[0])) :
                new LocaleString(String.format(ResManager.loadKDString("当前组织架构支持按【%1$s】授权，验权按选择的【%2$s】获取【%3$s】的数据。",
                        "DynamicControlHelper_8",
                        "hrmp-hrcs-business", new Object[0]),
                        structName,
                        structName,
                        name));
        // Anonymous Tips subclass with an instance initializer. The local crossotTips must be
        // effectively final for the initializer to capture it, which the final declaration
        // guarantees.
        labelAp.setCtlTips(new Tips() {
            private static final long serialVersionUID = 5254504545237840112L;
            {
                setShowIcon(true);
                setType("text");
                setContent(crossotTips);
            }
        });

        // Wrapper for the label. It neither grows nor shrinks, has a grey background, rounds only
        // its left corners and draws a right divider line, so it sits as a fixed prefix in front
        // of the value area.
        FlexPanelAp otClassify = createRowFlexPanelAp(fakeLabelFieldId, 1, "row", "stretch", false);
        otClassify.setGrow(0);
        otClassify.setShrink(0);
        otClassify.setBackColor("#EAEAEA");
        otClassify.setRadius("2px 0px 0px 2px");
        otClassify.setAlignItems("center");
        otClassify.setStyle(new Style() {{
            setBorder(new Border() {{
                setRight("1px_solid_#D9D9D9");
            }});
            setPadding(new Padding() {{
                setRight("7px");
            }});
        }});
        otClassify.getItems().add(labelAp);

        // Content side of the row: it grows to fill the remaining width, clips overflow and keeps
        // a 5px right margin before the icons.
        FlexPanelAp otContentPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        HtmlAp htmlAp1 = new HtmlAp();
        htmlAp1.setGrow(1);
        htmlAp1.setShrink(1);
        htmlAp1.setKey(htmlKey);
        htmlAp1.setHtmlContent("<div class='hrcs_datapermempty'></div>");
        otContentPanel.setOverflow("hidden");
        otContentPanel.setStyle(new Style() {{
            setMargin(new Margin() {{
                setRight("5px");
            }});
        }});
        otContentPanel.getItems().add(htmlAp1);

        htmlPanel.setWidth(new LocaleString("80%"));
        htmlPanel.setOverflow("hidden");
        htmlPanel.getItems().add(otClassify);
        htmlPanel.getItems().add(otContentPanel);
        return htmlPanel;
    }

    /**
     * Like createOTHtmlAp without the classification prefix: an outer 80% clipped row wrapping one
     * growing content row that holds the placeholder HTML.
     */
    private static FlexPanelAp createCommonHtmlAp(String htmlKey, String htmlPanelId) {
        FlexPanelAp htmlPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        FlexPanelAp contentPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        HtmlAp htmlAp1 = new HtmlAp();
        htmlAp1.setGrow(1);
        htmlAp1.setShrink(1);
        htmlAp1.setKey(htmlKey);
        htmlAp1.setHtmlContent("<div class='hrcs_datapermempty'></div>");
        contentPanel.setOverflow("hidden");
        contentPanel.setStyle(new Style() {{
            setMargin(new Margin() {{
                setRight("5px");
            }});
        }});
        contentPanel.getItems().add(htmlAp1);

        htmlPanel.setWidth(new LocaleString("80%"));
        htmlPanel.setOverflow("hidden");
        htmlPanel.getItems().add(contentPanel);
        return htmlPanel;
    }

    /**
     * Clickable search icon. dinamicSetCtrl attaches the plugin's click listener to it by key
     * prefix, so clicks reach the plugin under the vector key.
     */
    private static VectorAp createVectorAp(String vectorKey) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(vectorKey);
        vectorAp.setfontClass("kdfont kdfont-sousuo2");
        vectorAp.setGrow(0);
        Style vectorStyle = new Style();
        Margin margin = new Margin();
        margin.setTop("15px");
        Padding padding = new Padding();
        padding.setBottom("4px");
        Border border = new Border();
        vectorStyle.setBorder(border);
        vectorAp.setStyle(vectorStyle);
        vectorAp.setClickable(true);
        return vectorAp;
    }

    /**
     * Produces a key from the prefix and the current time through NumberGenerater. Builders use it
     * for container ids that are not tracked in the control map; tracked controls use keys built
     * from getControlKey instead.
     */
    public static String genControlId(String prefix) {
        return NumberGenerater.getInstance().generaterNextNumber(new Date(), prefix);
    }

    /**
     * Reads the dimension's base-data entity number and appends a multi-select F7 field for that
     * entity to fieldPanel.
     */
    private static void createBasedataField(DynamicObject dimension, FlexPanelAp fieldPanel, String basedataId) {
        String entityNumber = dimension.getString("entitytype.number");
        FieldAp basedataFieldAp = createBasedataField(entityNumber, basedataId);
        fieldPanel.getItems().add(basedataFieldAp);
    }

    /**
     * The FieldAp and its MulBasedataField share basedataId as id and key, so the field binds to
     * the MulBasedataProp that registerProperty registers under the same control key. Multiple
     * selection is on, fuzzy query is off and the title is hidden, because the row's title panel
     * already shows the dimension name.
     */
    public static FieldAp createBasedataField(String entityNumber, String basedataId) {
        FieldAp basedataFieldAp = new FieldAp();
        basedataFieldAp.setId(basedataId);
        basedataFieldAp.setKey(basedataId);
        basedataFieldAp.setForeColor("#666");
        basedataFieldAp.setLabelDirection("h");
        basedataFieldAp.setGrow(1);
        basedataFieldAp.setFieldStyle(2);

        Style basedataStyle = new Style();
        Margin margin = new Margin();
        margin.setLeft("0px");
        margin.setRight("0px");
        margin.setBottom("0px");
        margin.setLeft("0px");
        basedataStyle.setMargin(margin);

        basedataFieldAp.setStyle(basedataStyle);

        String basedataFlex = "eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG5cdGZsZXgtZ3JvdzogMSAhaW1wb3J0YW50O1xufVxuJCA+IGRpdiB7XG4gXHRtYXJnaW4tbGVmdDogMHB4ICFpbXBvcnRhbnQ7XG59XG5cbiJ9";
        basedataFieldAp.setCustomeStyles(basedataFlex);

        // Update events are fired on change so that handlePropertyChanged receives the new
        // selection under the dynbasedata key.
        basedataFieldAp.setFireUpdEvt(true);
        basedataFieldAp.setShowTitle(false);
        basedataFieldAp.setF7MultipleSelect(true);
        MulBasedataField basedataEdit = new MulBasedataField();
        basedataEdit.setId(basedataId);
        basedataEdit.setKey(basedataId);
        basedataEdit.setOpenFuzzyQuery(false);
        basedataEdit.setBaseEntityId(entityNumber);
        basedataFieldAp.setField(basedataEdit);
        return basedataFieldAp;
    }

    /**
     * Adds one checkbox per enum entry of the dimension. Extension plugins, reached through
     * HRPluginProxy.callAfter, may return maps whose keys are the enum values to keep. The union
     * of all non-null maps filters the entries, and an empty union keeps every entry. Each
     * checkbox is recorded in controlMap with its value and grouping data, and the JSON list of
     * their keys is stored in selectAllCtrl under fieldControl, so the not-limit box can clear and
     * disable them.
     */
    public static void addCheckBoxField(String currentHRbuFunc, DynamicObject dimension, FlexPanelAp fieldPanel, Map<String, Object> controlMap, String dimensionGrp, Map<String, String> selectAllCtrl) {
        fieldPanel.setWrap(true);
        DynamicObjectCollection coll = dimension.getDynamicObjectCollection("entry");
        String dimensionNumber = dimension.getString("number");
        String dimId = dimension.getString("id");
        // Maps each enum value to its display text. When two entries share a value, the merge
        // function returns its first argument, so the text seen first is kept.
        Map<String, String> enumMap = coll.stream().collect(Collectors.toMap(
                it -> it.getString("value"),
                it -> it.getString("displayvalue"),
                (newVal, oldVal) -> newVal));

        HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy<>(
                new DynamicControlHelper(),
                IRoleDimF7CustomFilterPlugin.class,
                "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select",
                null);

        List<Map<String, String>> mulEnumMap = proxy.callAfter(filterPlugin -> ((IRoleDimF7CustomFilterPlugin) filterPlugin).addEnumDimCustomFilters(currentHRbuFunc, dimId, enumMap));
        Set<String> enumKeyList = Sets.newHashSetWithExpectedSize(16);
        mulEnumMap.stream().filter(Objects::nonNull).forEach(it -> enumKeyList.addAll(it.keySet()));
        if (CollectionUtils.isNotEmpty(enumKeyList)) {
            // This removes entries from the dimension's own entry collection, so the loop below,
            // and anything that reads dimension afterwards, sees only the allowed values. Example:
            // entries 1, 2 and 3 with a plugin returning keys {1, 3} leave checkboxes for 1 and 3.
            coll.removeIf(it -> !enumKeyList.contains(it.getString("value")));
        }

        // Suffix shared by all checkbox keys of this dimension. Each key is cbx plus the entry id
        // plus this suffix, for example cbx42#F1#G1#100 for entry 42, function F1, group G1 and
        // dimension 100, which matches the cbx prefix that dinamicSetCtrl and
        // handlePropertyChanged look for.
        String controlKey = currentHRbuFunc + "#" + dimensionGrp + "#" + dimId;
        List<String> keyList = Lists.newArrayListWithExpectedSize(coll.size());
        for (DynamicObject dimensionValue : coll) {
            String name = dimensionValue.getString("displayvalue");
            String value = dimensionValue.getString("value");
            long id = dimensionValue.getLong("id");

            String key = "cbx" + id + "#" + controlKey;
            createCheckBoxField(fieldPanel, key, name, null);
            Map<String, String> control = new HashMap<>(16);
            control.put("controlType", "checkBoxField");
            control.put("displayvalue", name);
            control.put("value", value);
            control.put("dimensionNumber", dimensionNumber);
            control.put("currentHRbuCaFunc", currentHRbuFunc);
            control.put("dimensionGroup", dimensionGrp);
            control.put("dimId", dimId);
            control.put("controlId", key);
            controlMap.put(key, control);
            keyList.add(key);
        }

        selectAllCtrl.put("fieldControl", SerializationUtils.toJsonString(keyList));
        // The not-limit map has a controlId only when addSelectAllControl created the box.
        // Adminorg dimensions get an empty map, so nothing is added under a null key here.
        if (selectAllCtrl.containsKey("controlId")) {
            controlMap.put(selectAllCtrl.get("controlId"), selectAllCtrl);
        }
    }

    /**
     * Builds one checkbox field whose FieldAp and CheckBoxField share the key, so the boolean
     * property registered by registerProperty binds to it. Names longer than 16 characters are cut
     * to the first 14 plus an ellipsis: a 20-character name shows 14 characters and the ellipsis,
     * while a 16-character name is shown whole. A null or empty fieldWidth leaves the width unset.
     * name must be non-null because its length is read.
     */
    private static void createCheckBoxField(FlexPanelAp fieldPanel, String key, String name, String fieldWidth) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setId(key);

        String shortName = name;
        if (name.length() > 16) {
            shortName = name.substring(0, 14) + "……";
        }

        if (HRStringUtils.isNotEmpty(fieldWidth)) {
            fieldAp.setWidth(new LocaleString(fieldWidth));
        }
        fieldAp.setHeight(new LocaleString("20px"));
        fieldAp.setFieldTextAlign("center");

        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(key);
        checkBoxField.setId(key);
        checkBoxField.setShowStyle(2);
        checkBoxField.setName(new LocaleString(shortName));

        checkBoxField.setDefValue(false);
        fieldAp.setField(checkBoxField);
        fieldAp.setFireUpdEvt(true);
        fieldAp.setLabelDirection(ResManager.loadKDString("水平", "DynamicControlHelper_0",
                "hrmp-hrcs-business", new Object[0]));
        fieldAp.setName(new LocaleString(shortName));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("10px");
        margin.setBottom("0px");
        style.setMargin(margin);
        fieldAp.setStyle(style);

        fieldAp.setForeColor("#666");
        fieldAp.setFireUpdEvt(true);
        fieldPanel.getItems().add(fieldAp);
    }

    /**
     * Entry point that builds the whole editor during LoadCustomControlMetas. Each row-type
     * dimension in dimAssignedList that also has an entry in dimInfoMap gets a row made of a title
     * panel and a content panel, gets a not-limit box where applicable, and has its content filled
     * according to its showtype. cacheControl stores the collected controlMap on the form show
     * parameter before the method returns, so registerProperty can add model properties for the
     * same keys. An unknown showtype still gets a title and an empty content panel.
     */
    public static FlexPanelAp createCustomControlPanel(Map<String, Map<String, Object>> dimInfoMap, List<String> dimAssignedList,
                                                       LoadCustomControlMetasArgs evt, Set<String> entityTypes,
                                                       Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                       Map<String, Set<String>> roleDimRelateDisableMap) {
        String parentId = "flexpanelap";
        FlexPanelAp mainPanel = createRowFlexPanelAp(parentId, 1, "row", "stretch", false);
        FlexPanelAp fieldPanel = createRowFlexPanelAp(parentId + "tempPanel", 1, "column", "stretch", false);

        setFieldPanelStyle(fieldPanel);
        // 加载维度行权的所有数据，不包含 维度组
        List<DynamicObject> dimensionList = loadDimensionData(dimAssignedList);
        Map<String, Object> controlMap = new HashMap<>(16);

        FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();
        String currentHRbuFunc = (String) formShowParameter.getCustomParam("currentHRbuCaFunc");
        String dimensionGroup = (String) formShowParameter.getCustomParam("dimensionGroup");
        // View mode is on only when the viewStatus custom parameter is exactly the string 1; it
        // greys the backgrounds of the custom fields.
        boolean viewStatus = HRStringUtils.equals("1", (String) ((FormShowParameter) evt.getSource()).getCustomParam("viewStatus"));

        for (DynamicObject dimension : dimensionList) {
            String dimensionNumber = dimension.getString("number");
            String entityNumber = dimension.getString("entitytype.number");
            String dimId = dimension.getString("id");
            String showType = dimension.getString("showtype");
            LOGGER.info("Create custom control panel with dimensionId: {}, dimensionNumber: {}.", dimId, dimensionNumber);

            // dimInfoMap is keyed by dimension id. A dimension that was loaded by number but has
            // no entry here gets no row at all.
            Map<String, Object> dimInfo = dimInfoMap.get(dimId);
            if (kd.bos.orm.util.CollectionUtils.isEmpty(dimInfo)) {
                LOGGER.info("dimension {} is not exist", dimId);
                continue;
            }
            // Shared description of this dimension's control. Later branches add controlType,
            // controlId and more, and this same map object becomes the value stored in controlMap.
            Map<String, String> control = new HashMap<>(16);
            control.put("dimensionGroup", dimensionGroup);
            control.put("currentHRbuCaFunc", currentHRbuFunc);
            control.put("dimensionNumber", dimensionNumber);
            // A null entity number is stored as an empty string. registerProperty treats an empty
            // number as bos_org, while the doCustom*Action methods refuse it with a tip.
            control.put("entityNumber", Optional.ofNullable(entityNumber).orElse(""));
            control.put("dimId", dimId);
            control.put("dimShowType", showType);
            // getControlKey reads only the function, group and dimension id, so row panel keys
            // look like tempPanelF1#G1#100, followed by temp or content.
            String panelId = "tempPanel" + getControlKey(control);
            FlexPanelAp tempPanel = createRowFlexPanelAp(panelId + "temp", 1, "row", "stretch", false);
            tempPanel.setStyle(new Style() {{
                    setMargin(new Margin() {{
                            setBottom("10px");
                        }});
                }});

            // 维度展示中文名称
            String labelName = dimension.getString("name");
            String labelDescription = dimension.getString("description");

            FlexPanelAp contentPanel = createRowFlexPanelAp(panelId + "content", 1, "row", "stretch", false);
            contentPanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQgPiBkaXYgPiBkaXYge1xuICBmb250LXNpemU6IDE0cHggIWltcG9ydGFudDtcbn1cblxuJCA+IGRpdiA+IGRpdiA+IGRpdiB7XG4gIGNvbG9yOiAjMjEyMTIxICFpbXBvcnRhbnQ7XG59XG5cbiQgPiBkaXYgPiBkaXYgPiBkaXYgPiBzcGFuIHtcbiAgbWFyZ2luLXRvcDogMnB4ICFpbXBvcnRhbnQ7XG59XG5cbiQgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYuaXRlbXRleHQge1xuICBjb2xvcjogIzIxMjEyMSAhaW1wb3J0YW50O1xufVxuXG4kID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gaW5wdXQge1xuICBjb2xvcjogIzIxMjEyMSAhaW1wb3J0YW50O1xufSJ9");
            contentPanel.setStyle(new Style() {{
                setPadding(new Padding() {{
                    setLeft("8px");
                }});
            }});

            FlexPanelAp titlePanel = addTitle(panelId, labelName, labelDescription, true);
            // The not-limit box is created inside contentPanel before the switch, so it sits ahead
            // of the field. The returned map is empty for teamblock and adminorg dimensions.
            Map<String, String> selectAll = addSelectAllControl(showType, controlMap, currentHRbuFunc, dimensionGroup,
                    dimId, dimensionNumber, contentPanel);
            switch (showType) {
                case "tree": {
                    // datasource decides whether addCustomControl gives the view icon the basedata
                    // prefix or the funcdim prefix.
                    control.put("datasource", dimension.getString("datasource"));
                    addCustomControl(controlMap, contentPanel, control, selectAll, viewStatus);
                    // Copies the tree box key onto the matching not-limit entry. The filter is a
                    // lookup of exactly the entry whose key equals this dimension's not-limit
                    // controlId. The key is stored lowercased, and handlePropertyChanged
                    // lowercases it again before calling updateControlMetadata.
                    String htmlPanelControlKey = control.get("htmlPanelControlKey");
                    if (HRStringUtils.isNotEmpty(htmlPanelControlKey)) {
                        // 记录到“不限”控件上，切换时用于更新面板背景色
                        controlMap.entrySet().stream()
                                .filter(it -> it.getKey().startsWith("cbxnotlimit") && it.getKey().equals(selectAll.get("controlId")))
                                .findAny()
                                .ifPresent(entry -> {
                                    Map<String, String> item = (Map<String, String>) entry.getValue();
                                    item.put("htmlPanelControlKey", htmlPanelControlKey.toLowerCase(Locale.ROOT));
                                });
                    }
                    break;
                }
                case "list": {
                    // Collects the enabled dynamic conditions that apply to this base-data type or
                    // to every type, joined with commas. For example, ids 5 and 7 give "5,7". When
                    // there are none, reduce yields nothing and the result is 0.
                    String dynamicConditionIds = Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id", new QFilter[]{
                                    new QFilter("applybdtype.fbasedataid", "=", entityNumber).or(new QFilter("applyscope", "=", "1")),
                                    new QFilter("enable", "=", "1")
                            }))
                            .map(it -> it.getString("id"))
                            .reduce((acc, item) -> acc + "," + item)
                            .orElse("0");
                    // 没有可用的动态条件时使用基础资料F7
                    if (HRStringUtils.equals("0", dynamicConditionIds)) {
                        // With no dynamic conditions, the dimension falls back to a plain
                        // multi-select F7 whose key starts with dynbasedata.
                        createBasedataField(controlMap, currentHRbuFunc, dimension, contentPanel, control, selectAll);
                        break;
                    }
                    String controlKey = getControlKey(control);
                    String vectorKey = "dynabasedatavector#" + controlKey;
                    String htmlKey = "dynabasedatahtml#" + controlKey;
                    String viewKey = "dynabasedataview#" + controlKey;
                    // Shown as a vector-plus-HTML field but marked with originalControlType
                    // basedataEdit, so registerProperty still registers a multi-base-data property
                    // under the vector key.
                    control.put("controlType", "customControl");
                    control.put("originalControlType", "basedataEdit");
                    control.put("currentHRbuCaFunc", currentHRbuFunc);
                    control.put("htmlControlKey", htmlKey);
                    control.put("controlId", vectorKey);
                    control.put("control", "baseData");
                    controlMap.put(vectorKey, control);
                    // The not-limit map points at the vector key, so handlePropertyChanged takes
                    // its dynabasedatavector branch, which switches the HTML to read-only and
                    // hides the icon.
                    selectAll.put("fieldControl", vectorKey);
                    controlMap.put(selectAll.get("controlId"), selectAll);
                    FlexPanelAp flexPanelAp = createCustomCommonControl(selectAll, vectorKey, htmlKey, viewKey, viewStatus);
                    contentPanel.getItems().add(flexPanelAp);
                    break;
                }
                case "checkbox": {
                    // Unlike the list case, only enabled conditions with applyscope 1 are counted
                    // here; no base-data type filter applies.
                    String dynamicConditionIds = Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id", new QFilter[]{
                                    new QFilter("applyscope", "=", "1"),
                                    new QFilter("enable", "=", "1")
                            }))
                            .map(it -> it.getString("id"))
                            .reduce((acc, item) -> acc + "," + item)
                            .orElse("0");
                    // 没有可用的动态条件时使用复选框
                    if (HRStringUtils.equals("0", dynamicConditionIds)) {
                        // With no dynamic conditions there is one checkbox per enum value, and
                        // fieldControl is set to the JSON list of their keys.
                        addCheckBoxField(currentHRbuFunc, dimension, contentPanel, controlMap, dimensionGroup, selectAll);
                        break;
                    }
                    String controlKey = getControlKey(control);
                    String vectorKey = "dynacheckboxvector#" + controlKey;
                    String htmlKey = "dynacheckboxhtml#" + controlKey;
                    String viewKey = "dynacheckboxview#" + controlKey;
                    control.put("controlType", "customControl");
                    // originalControlType checkBoxField makes registerProperty register a boolean
                    // property under the vector key. htmlControl is stored as well, because the
                    // dynacheckboxvector branch of handlePropertyChanged rewrites that HTML.
                    control.put("originalControlType", "checkBoxField");
                    control.put("currentHRbuCaFunc", currentHRbuFunc);
                    control.put("htmlControlKey", htmlKey);
                    control.put("controlId", vectorKey);
                    control.put("control", "baseData");
                    controlMap.put(vectorKey, control);
                    selectAll.put("fieldControl", vectorKey);
                    selectAll.put("htmlControl", htmlKey);
                    controlMap.put(selectAll.get("controlId"), selectAll);
                    FlexPanelAp flexPanelAp = createCustomCommonControl(selectAll, vectorKey, htmlKey, viewKey, viewStatus);
                    contentPanel.getItems().add(flexPanelAp);
                    break;
                }
                case "teamblock": {
                    // Entries for this dimension lose their first 12 characters.
                    // addTeamBlockControl compares the remainder with the entity type id followed
                    // by the property key, to exclude those property keys. When the dimension has
                    // no entries the set is empty and nothing is excluded.
                    Set<String> disableDimSet = roleDimRelateDisableMap.getOrDefault(dimId, new HashSet<>())
                            .stream()
                            .map(it -> it.substring(12))
                            .collect(Collectors.toSet());
                    LOGGER.info("disableDimSet = {} ", disableDimSet);
                    addTeamBlockControl(currentHRbuFunc, dimId, controlMap, contentPanel, control, selectAll,
                            entityTypes, assignedEntityBuCaFuncMap, viewStatus, disableDimSet);
                    // The title is pinned to the top with 10px padding, so it lines up with the
                    // first row of the tall team-block column rather than its middle.
                    titlePanel.setAlignItems("flex-start !important");
                    titlePanel.setStyle(new Style() {{
                        setPadding(new Padding() {{
                            setTop("10px");
                        }});
                    }});
                    break;
                }
                default:
                    break;
            }
            tempPanel.getItems().add(titlePanel);
            tempPanel.getItems().add(contentPanel);
            fieldPanel.getItems().add(tempPanel);
        }
        // Stored before the method returns, so the later entity-type event can register properties
        // for every key in the map.
        cacheControl(evt, controlMap);
        mainPanel.getItems().add(fieldPanel);

        Style mainStyle = new Style();
        Margin mainMargin = new Margin();
        mainMargin.setTop("5px");
        mainMargin.setBottom("5px");
        mainStyle.setMargin(mainMargin);
        mainPanel.setStyle(mainStyle);
        return mainPanel;
    }

    /**
     * Builds the fixed 200px title cell, justified to the right, holding the warning icon and the
     * dimension name label from addControlTitle.
     */
    public static FlexPanelAp addTitle(String panelId, String labelName, String labelDescription, boolean hasNotLimit) {

        FlexPanelAp titlePanel = createRowFlexPanelAp(panelId + "title", 0, "row", "stretch", false);
        titlePanel.setWidth(new LocaleString("200px"));
        String titleStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbiR7bWluLXdpZHRoOjIwMHB4fVxuwqAvKipcbiog5L+u5pS55b2T5YmN5YWD57Sg6IOM5pmv6aKc6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oGhvdmVy5pWI5p6cXG7CoCAqL1xuLyoqXG4kOmhvdmVyIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg5Li6ZGl25qCH562+5a2Q5YWD57SgXG4qL1xuLyoqXG4kID4gZGl2IHtcbsKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiAqL1xuIn0=";
        titlePanel.setCustomeStyles(titleStyle);
        titlePanel.setJustifyContent("flex-end");
        addControlTitle(panelId, labelName, labelDescription, titlePanel, hasNotLimit);
        titlePanel.setAlignItems("center");
        return titlePanel;
    }

    /**
     * 增加“不限”复选框控件
     */
    private static Map<String, String> addSelectAllControl(String showType, Map<String, Object> controlMap, String currentHRbuFunc, String dimensionGroup, String dimId, String dimensionNumber, FlexPanelAp titlePanel) {
        // Adds the not-limit checkbox, keyed cbxnotlimit plus the control key (for example
        // cbxnotlimit#F1#G1#100), and stores its description in controlMap. It returns that same
        // map so callers can add fieldControl and htmlControl to it. Teamblock and adminorg
        // dimensions get an empty map and no box.
        Map<String, String> notLimitControl = new HashMap<>(16);
        if (HRStringUtils.equals("teamblock", showType)) {
            return notLimitControl;
        }
        if (!HRStringUtils.equals("adminorg", dimensionNumber)) {
            notLimitControl.put("currentHRbuCaFunc", currentHRbuFunc);
            notLimitControl.put("controlType", "checkBoxField");
            notLimitControl.put("dimId", dimId);
            notLimitControl.put("displayvalue", ResManager.loadKDString("不限", "DynamicControlHelper_1",
                    "hrmp-hrcs-business", new Object[0]));
            notLimitControl.put("dimensionGroup", dimensionGroup);
            // getControlKey reads currentHRbuCaFunc, dimensionGroup and dimId, all set just above,
            // so this key ends with the same suffix as the dimension's other controls.
            String controlKey = getControlKey(notLimitControl);
            String controlId = "cbxnotlimit#" + controlKey;
            notLimitControl.put("controlId", controlId);
            createCheckBoxField(titlePanel, controlId, ResManager.loadKDString("不限", "DynamicControlHelper_1",
                    "hrmp-hrcs-business", new Object[0]), "");
            controlMap.put(controlId, notLimitControl);
        }
        return notLimitControl;
    }

    /**
     * 加载维度数据
     */
    public static List<DynamicObject> loadDimensionData(List<String> dimNumberList) {

        // Loads only dimensions whose number is in the list and whose auth type is row; entitytype
        // and the enum entries come with each one.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        QFilter[] filters = {
                new QFilter("number", "in", dimNumberList),
                new QFilter("authtype", "=", "row")
        };

        DynamicObject[] dimensions = helper.query("number,name,description,showtype,datasource,entitytype,entry.value,entry.displayvalue", filters);
        List<DynamicObject> dimList = new ArrayList<>(Arrays.asList(dimensions));
        // Descending string order of showtype: tree, teamblock, list, checkbox.
        dimList.sort((o1, o2) -> o2.getString("showtype").compareTo(o1.getString("showtype")));
        return dimList;
    }

    /**
     * Appends copy, separator and delete labels for the given id. The copy and delete keys start
     * with label, so dinamicSetCtrl gives them the plugin's click listener. The separator key
     * starts with sperator, which dinamicSetCtrl does not bind.
     */
    public static void addLabelControl(String id, FlexPanelAp controlPanel) {

        LabelAp copyLabelAp = new LabelAp();
        String copyId = "labelcopy" + id;
        copyLabelAp.setId(copyId);
        copyLabelAp.setKey(copyId);
        copyLabelAp.setName(new LocaleString(ResManager.loadKDString("复制", "DynamicControlHelper_2",
                "hrmp-hrcs-business", new Object[0])));
        copyLabelAp.setWidth(new LocaleString("40px"));
        copyLabelAp.setTextAlign("center");
        copyLabelAp.setFontSize(12);
        copyLabelAp.setClickable(true);
        copyLabelAp.setForeColor("#0E5FD8");
        controlPanel.getItems().add(copyLabelAp);

        LabelAp speratorLabelAp = new LabelAp();
        String speratorId = "sperator" + id;
        speratorLabelAp.setId(speratorId);
        speratorLabelAp.setKey(speratorId);
        speratorLabelAp.setName(new LocaleString("|"));
        speratorLabelAp.setWidth(new LocaleString("40px"));
        speratorLabelAp.setTextAlign("center");
        speratorLabelAp.setFontSize(12);
        controlPanel.getItems().add(speratorLabelAp);

        LabelAp removeLabelAp = new LabelAp();
        String removeId = "labelremove" + id;
        removeLabelAp.setId(removeId);
        removeLabelAp.setKey(removeId);
        removeLabelAp.setName(new LocaleString(ResManager.loadKDString("删除", "DynamicControlHelper_3",
                "hrmp-hrcs-business", new Object[0])));
        removeLabelAp.setWidth(new LocaleString("40px"));
        removeLabelAp.setTextAlign("center");
        removeLabelAp.setFontSize(12);
        removeLabelAp.setClickable(true);
        removeLabelAp.setForeColor("#0E5FD8");
        controlPanel.getItems().add(removeLabelAp);
    }

    /**
     * Outer frame around all dimension rows: a 1px border on each side, 10px top and 16px right
     * padding, and 2px corners.
     */
    private static void setFieldPanelStyle(FlexPanelAp fieldPanel) {
        Style fieldStyle = new Style();
        Border border = new Border();

        String tempStyle = "1px_solid_#e6e8ee";
        border.setLeft(tempStyle);
        border.setRight(tempStyle);
        border.setTop(tempStyle);
        border.setBottom(tempStyle);

        Padding fieldPadding = new Padding();
        fieldPadding.setTop("10px");
        fieldPadding.setRight("16px");

        fieldStyle.setBorder(border);
        fieldStyle.setPadding(fieldPadding);
        fieldPanel.setStyle(fieldStyle);
        fieldPanel.setRadius("2px");
    }

    /**
     * Sets up the plain F7 path. The key is dynbasedata plus the control key, and controlType
     * basedataEdit makes registerProperty add a MulBasedataProp for the dimension's entity. The
     * not-limit map points at this field, so ticking not-limit clears and disables it.
     */
    private static void createBasedataField(Map<String, Object> controlMap, String currentHRbuFunc, DynamicObject dimension,
                                            FlexPanelAp contentPanel, Map<String, String> control, Map<String, String> selectAllCtrl) {
        String controlKey = getControlKey(control);
        String basedataId = "dynbasedata#" + controlKey;
        createBasedataField(dimension, contentPanel, basedataId);
        control.put("controlType", "basedataEdit");
        control.put("currentHRbuCaFunc", currentHRbuFunc);
        control.put("controlId", basedataId);
        control.put("control", "baseData");
        controlMap.put(basedataId, control);
        selectAllCtrl.put("fieldControl", basedataId);
        controlMap.put(selectAllCtrl.get("controlId"), selectAllCtrl);
    }

    // 添加自定义控件
    private static void addCustomControl(Map<String, Object> controlMap, FlexPanelAp contentPanel, Map<String, String> control,
                                         Map<String, String> selectAllCtrl, boolean viewStatus) {
        String controlKey = getControlKey(control);
        String viewKey = HRStringUtils.equals("basedata", control.get("datasource")) ? "basedatadimcustomview#" + controlKey : "funcdimcustomview#" + controlKey;
        String vectorKey = "customvector#" + controlKey;
        String htmlKey = "customhtml#" + controlKey;

        // createCustomControl runs first because it writes htmlPanelControlKey into control, which
        // createCustomControlPanel reads right after this method returns.
        createCustomControl(control, contentPanel, vectorKey, htmlKey, viewKey, viewStatus);
        control.put("controlType", "customControl");
        control.put("htmlControlKey", htmlKey);
        control.put("controlId", vectorKey);
        control.put("control", "vector");
        selectAllCtrl.put("fieldControl", vectorKey);
        selectAllCtrl.put("htmlControl", htmlKey);
        controlMap.put(vectorKey, control);
    }

    /**
     * Builds one row per structure project for a team-block dimension. It finds the entity
     * controls of the given entity types that use this dimension, keeps entity types assigned to
     * the current function, gathers their property keys (plus base-data types for dynamic-form and
     * report models), and asks the haos struct-project service which structure projects apply. It
     * then sorts those projects and creates one vector-plus-HTML row for each, with its own copy
     * of control keyed by customteamblock plus the control key and the project id.
     */
    private static void addTeamBlockControl(String currentHRbuFunc, String dimId, Map<String, Object> controlMap,
                                            FlexPanelAp contentPanel, Map<String, String> control,
                                            Map<String, String> selectAllCtrl, Set<String> entityTypes,
                                            Map<String, Map<String, String>> assignedEntityBuCaFuncMap, boolean viewStatus, Set<String> disableDimSet) {
        String controlKey = getControlKey(control);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] entityControls = serviceHelper.query("entitytype.id,entitytype.modeltype,entryentity.dimension,entryentity.propkey", new QFilter[]{
                new QFilter("entitytype", "in", entityTypes),
                new QFilter("entryentity.dimension", "=", Long.parseLong(dimId))
        });

        HRBaseServiceHelper dynaFormCtrl = new HRBaseServiceHelper("hrcs_dynaformctrl");
        Map<String, Map<String, List<String>>> structQueryParam = new HashMap<>(16);

        for (DynamicObject entityControl : entityControls) {
            String entityType = entityControl.getString("entitytype.id");
            Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityControl.getString("entitytype.id"));
            // appBuMap is looked up by entity type id and must contain the current function among
            // its values; otherwise this entity control contributes nothing.
            if (kd.bos.orm.util.CollectionUtils.isEmpty(appBuMap) || !appBuMap.containsValue(currentHRbuFunc)) {
                LOGGER.info("Ignore entityCtrl id: {}, entityType: {}, appBuMap: {}, currentHRbuFunc: {}.",
                        entityControl.getPkValue(), entityType, appBuMap, currentHRbuFunc);
                continue;
            }

            // Keeps the property keys bound to this dimension id, drops those whose entity type id
            // plus key is in disableDimSet, and removes duplicates. The dimension id is compared
            // as a decimal string, so "100" matches a dimension id of 100L.
            List<String> properKeys = entityControl.getDynamicObjectCollection("entryentity")
                    .stream()
                    .filter(it -> String.valueOf(it.getLong("dimension.id")).equals(dimId))
                    .filter(it -> disableDimSet.isEmpty() || !disableDimSet.contains(entityType + it.get("propkey")))
                    .map(it -> it.getString("propkey"))
                    .distinct()
                    .collect(Collectors.toList());

            Map<String, List<String>> properKeyMap = new HashMap<>(16);
            properKeyMap.put("propkey", properKeys);
            String modelType = entityControl.getString("entitytype.modeltype");
            // Dynamic-form and report models also send the base-data type numbers of their
            // property keys. These are read from hrcs_dynaformctrl, filtered again in memory by
            // property key, with nulls and duplicates removed.
            if (HRStringUtils.equals("DynamicFormModel", modelType) || HRStringUtils.equals("ReportFormModel", modelType)) {
                List<String> dataTypes = Arrays.stream(dynaFormCtrl.query("entryentity.propkey,entryentity.bdtype", new QFilter[]{
                        new QFilter("entitytype.id", "=", entityControl.getString("entitytype.id")),
                        new QFilter("entryentity.propkey", "in", properKeys)
                }))
                        .flatMap(dyItems -> dyItems.getDynamicObjectCollection("entryentity").stream())
                        .filter(dyItem -> properKeys.contains(dyItem.getString("propkey")))
                        .map(dyItem -> dyItem.getString("bdtype.number"))
                        .filter(Objects::nonNull)
                        .distinct()
                        .collect(Collectors.toList());
                properKeyMap.put("baseDataType", dataTypes);
            }
            // Keyed by entity number, so a later entity control with the same entity number
            // replaces the parameters of the earlier one.
            structQueryParam.put(entityControl.getString("entitytype.number"), properKeyMap);
        }

        LOGGER.info("Begin query struct project: {}.", structQueryParam);
        // Remote call to the haos IHAOSStructProjectService. Each result map carries a
        // structproject list whose items hold a Long id. The flattened ids are collected into a
        // Set, so a project returned for several entities still yields a single row.
        List<Map<String, Object>> structProjectsDynamicObjects = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStructProjectService",
                "batchQueryStructProConfig", new Object[]{structQueryParam});

        LOGGER.info("Got struct project params: {}, results: {}.", structQueryParam, structProjectsDynamicObjects);

        Set<Long> structProjectIds = structProjectsDynamicObjects.stream()
                .flatMap(it -> ((List<Map<String, Object>>) it.get("structproject")).stream())
                .map(it -> (Long) it.get("id")).collect(Collectors.toSet());

        // Rows follow the order produced by sortStructProjects, not the order the service
        // returned.
        List<DynamicObject> structProjects = sortStructProjects(structProjectIds);

        List<String> htmlKeyList = new ArrayList<>(structProjects.size());
        List<String> vectorKeyList = new ArrayList<>(structProjects.size());

        List<FlexPanelAp> otFieldPanels = new ArrayList<>(structProjects.size());
        LOGGER.info("Create custom struct project panel with ids: {}.", structProjectIds);
        for (DynamicObject structProject : structProjects) {
            long structProjectId = structProject.getLong("id");
            String name = structProject.getString("name");
            // A fresh copy for each project keeps the shared function, group and dimension fields,
            // while controlType, controlId and the HTML key differ from row to row.
            Map<String, String> newControlMap = new HashMap<>(control);
            String viewKey = "customview#" + controlKey + "#" + structProjectId;
            // The project id is the last #-separated segment, as in
            // customteamblock#F1#G1#100#2001; doCustomTeamBlockAction reads it back with
            // lastIndexOf.
            String vectorKey = "customteamblock#" + controlKey + "#" + structProjectId;
            String htmlKey = "customhtmlteamblock#" + controlKey + "#" + structProjectId;

            vectorKeyList.add(vectorKey);
            htmlKeyList.add(htmlKey);

            FlexPanelAp otFiledPanel = createCustomOTControl(vectorKey, htmlKey, viewKey, name, viewStatus, structProject.getString("relyonstructproject.name"));
            otFieldPanels.add(otFiledPanel);
            newControlMap.put("controlType", "customControl");
            newControlMap.put("htmlControlKey", htmlKey);
            newControlMap.put("controlId", vectorKey);
            newControlMap.put("control", "vector");
            controlMap.put(vectorKey, newControlMap);
        }
        adjustOTCtrlStyle(contentPanel);
        // Each row is 33px plus 10px between rows, with no gap after the last one: three projects
        // give 3 * 43 - 10 = 119px.
        contentPanel.setHeight(new LocaleString(structProjects.size() * 43 - 10 + "px"));
        contentPanel.setJustifyContent("space-between");
        contentPanel.getItems().addAll(otFieldPanels);
        // The not-limit map receives every vector key and every HTML key of the rows as two JSON
        // lists.
        selectAllCtrl.put("fieldControl", SerializationUtils.toJsonString(vectorKeyList));
        selectAllCtrl.put("htmlControl", SerializationUtils.toJsonString(htmlKeyList));
    }

    /**
     * Adds a warning icon and the dimension name label to fieldPanel. The icon key is cbwarn plus
     * panelId, which dinamicSetCtrl binds as a plain label, and its tooltip warns that an unset
     * range grants every value. When there is a description, the name label shows it as a tooltip;
     * when there is none, fieldPanel gets 16px right padding instead, which replaces its style.
     */
    private static void addControlTitle(String panelId, String labelName, String labelDescription, FlexPanelAp fieldPanel, boolean hasNotLimit) {
        String warnVectorApId = "cbwarn" + panelId;
        VectorAp warnVectorAp = new VectorAp();
        warnVectorAp.setId(warnVectorApId);
        warnVectorAp.setKey(warnVectorApId);
        warnVectorAp.setForeColor("#FF991C");
        warnVectorAp.setNeedHoverClass(false);
        warnVectorAp.setfontClass("kdfont kdfont-jinggao-mian");
        warnVectorAp.setStyle(new Style() {{
            setMargin(new Margin() {{
                setRight("4px");
            }});
        }});

        warnVectorAp.setCtlTips(new Tips() {
            private static final long serialVersionUID = 5254504545237840111L;

            {
                setShowIcon(false);
                setType("text");
                setContent(new LocaleString(ResManager.loadKDString("当前维度未设置范围，默认用户拥有所有维度值权限。请按实际业务情况，分配数据范围。", "DynamicControlHelper_6", "hrmp-hrcs-business", new Object[0])));
            }
        });

        LabelAp titleLabel = new LabelAp();
        String labelId = genControlId("cbdimension");
        titleLabel.setId(labelId);
        titleLabel.setKey(labelId);
        titleLabel.setName(new LocaleString(labelName));
        titleLabel.setForeColor("#666");
        titleLabel.setFontSize(12);
        titleLabel.setTextAlign("right");
        if (HRStringUtils.isNotEmpty(labelDescription)) {
            titleLabel.setCtlTips(new Tips() {
                private static final long serialVersionUID = -4763251004308201843L;

                {
                    setType("text");
                    setContent(new LocaleString(labelDescription));
                }
            });
        } else {
            fieldPanel.setStyle(new Style() {{
                setPadding(new Padding() {{
                    setRight("16px");
                }});
            }});
        }
        Style style = new Style();

        titleLabel.setStyle(style);
        fieldPanel.getItems().add(warnVectorAp);
        fieldPanel.getItems().add(titleLabel);
    }

    /**
     * Joins the function, dimension group and dimension id with #, and missing entries appear as
     * the text null. For example, F1, G1 and 100 give F1#G1#100. Every tracked control key ends
     * with this triple, which is what ties the not-limit box, checkboxes and fields of one
     * dimension together.
     */
    public static String getControlKey(Map<String, String> control) {
        String hrBuCaFuncId = control.get("currentHRbuCaFunc");
        String groupId = control.get("dimensionGroup");
        String dimId = control.get("dimId");
        return hrBuCaFuncId + "#" + groupId + "#" + dimId;
    }

    /**
     * Runs when the form asks for its entity type, and registers the properties on a clone rather
     * than on the original type. A controlMap entry whose controlType or originalControlType is
     * basedataEdit becomes a MulBasedataProp collection named by its key, over an item type with
     * pkid, fbasedataid and fbasedataid_id. A checkBoxField entry becomes a BooleanProp that is
     * not stored. Other entries, such as tree and team-block controls, add nothing, and without a
     * cached controlMap the plain clone is returned.
     */
    public static MainEntityType registerProperty(GetEntityTypeEventArgs evt, IFormView formView) {

        MainEntityType oldMainType = evt.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("HRDataRuleBatchSetting", exp.getMessage()));
        }

        Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) formView.getFormShowParameter().getCustomParam("controlMap");
        if (kd.bos.orm.util.CollectionUtils.isEmpty(controlMap)) {
            return newMainType;
        }

        for (Map.Entry<String, Map<String, String>> control : controlMap.entrySet()) {
            String controlKey = control.getKey();
            Map<String, String> controlInfo = control.getValue();
            String controlType = controlInfo.get("controlType");
            String originalControlType = controlInfo.get("originalControlType");
            String entityNumber = controlInfo.get("entityNumber");

            if (HRStringUtils.isEmpty(entityNumber)) {
                // Entries without an entity number, such as not-limit boxes and enum checkboxes,
                // fall back to bos_org; only the base-data branch reads it.
                entityNumber = "bos_org";
            }

            if (HRStringUtils.equals("basedataEdit", controlType) || HRStringUtils.equals("basedataEdit", originalControlType)) {
                MulBasedataProp mulBasedataProp = new MulBasedataProp();
                IDataEntityType baseEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

                DynamicObjectType itemType = new DynamicObjectType(controlKey);
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setComplexType(baseEntityType);
                basedataProp.setName("fbasedataid");
                basedataProp.setDisplayProp("name");
                basedataProp.setEditSearchProp("name");
                PKFieldProp fbasedataIdProp;
                PKFieldProp pkidProp;

                // The item's key properties follow the base entity's primary key: a LongProp key
                // gives Long properties and any other key gives Varchar ones, so the ids of
                // string-keyed entities still fit.
                if (baseEntityType.getPrimaryKey() instanceof LongProp) {
                    fbasedataIdProp = new LongProp();
                    pkidProp = new LongProp();
                } else {
                    fbasedataIdProp = new VarcharProp();
                    pkidProp = new VarcharProp();
                }
                fbasedataIdProp.setName("fbasedataid_id");
                pkidProp.setName("pkid");

                itemType.addProperty((DynamicProperty) pkidProp);
                itemType.addProperty(basedataProp);
                itemType.addProperty((DynamicProperty) fbasedataIdProp);

                mulBasedataProp.setItemType(itemType);
                mulBasedataProp.setBaseEntityId(entityNumber);
                // Named by the control key, which equals the FieldAp key built by
                // createBasedataField, so the F7 binds to this collection.
                mulBasedataProp.setName(controlKey);

                newMainType.registerCollectionProperty(mulBasedataProp);
            } else if (HRStringUtils.equals("checkBoxField", controlType) || HRStringUtils.equals("checkBoxField", originalControlType)) {
                String displayValue = controlInfo.get("displayvalue");
                BooleanProp booleanProp = new BooleanProp();
                booleanProp.setName(controlKey);
                // Not persisted. The checkbox only acts as a UI flag, and handlePropertyChanged
                // writes its effect into the main page cache.
                booleanProp.setDbIgnore(true);
                booleanProp.setDisplayName(new LocaleString(displayValue));
                newMainType.registerSimpleProperty(booleanProp);
            }
        }
        return newMainType;
    }

    /**
     * Stores the map on the show parameter being loaded; registerProperty and the doCustom*Action
     * methods read it back from that same parameter.
     */
    public static void cacheControl(LoadCustomControlMetasArgs evt, Map<String, Object> controlMap) {
        FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();
        formShowParameter.setCustomParam("controlMap", controlMap);
    }

    /**
     * Removes this form's control keys from the controlMap kept in the main page's cache, which is
     * found through the mainPageId custom parameter.
     */
    public static void deleteControl(IFormView formView) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) formShowParameter.getCustomParam("controlMap");
        String mainPageId = (String) formShowParameter.getCustomParam("mainPageId");
        HRPageCache parentCache = new HRPageCache(formView.getView(mainPageId));
        Map<String, Map<String, String>> parentControlMap = parentCache.get("controlMap", Map.class);

        if (null != parentControlMap) {
            // Keys are removed from the parent's cached map one by one. parentControlMap is
            // written back even when null, which clears the cached entry.
            controlMap.entrySet().stream().forEach(control -> {
                if (null == control || null == control.getKey()) {
                    return;
                }
                parentControlMap.remove(control.getKey());
            });
        }

        parentCache.put("controlMap", parentControlMap);
    }

    /**
     * Opens the picker with the main page's current data permissions preselected.
     */
    public static void doCustomTeamBlockAction(String key, IFormView formView, IFormPlugin plugin) {
        doCustomTeamBlockAction(key, null, formView, plugin);
    }

    /**
     * Opens the modal tree picker for the clicked control: the lazy OT tree for haos_adminorgteam
     * and the common tree for other entities. bos_org filters by the main page's current function.
     * For adminorg teams, the structure project id comes from the key's last segment, its team
     * type is loaded, and the method stops silently if the root node has no id. Other entities use
     * the dimension name as caption. Checked values come from customCheckedValue when given,
     * otherwise from the main page's data permissions. A missing entity number shows a tip
     * instead.
     */
    public static void doCustomTeamBlockAction(String key, RoleDataPermModel customCheckedValue, IFormView formView, IFormPlugin plugin) {
        Map<String, Object> controlMap = (Map<String, Object>) formView.getFormShowParameter().getCustomParam("controlMap");
        Map<String, String> tempMap = (Map<String, String>) controlMap.get(key);
        String entityNumber = tempMap.get("entityNumber");
        String dimensionNumber = tempMap.get("dimensionNumber");
        String dimId = tempMap.get("dimId");
        String htmlControlKey = tempMap.get("htmlControlKey");
        if (HRStringUtils.isEmpty(entityNumber)) {
            formView.showTipNotification(ResManager.loadKDString("控件未配置实体", "DynamicControlHelper_4",
                    "hrmp-hrcs-business", new Object[0]));
            return;
        }
        Map<String, Object> para = Maps.newHashMapWithExpectedSize(1);

        if (HRStringUtils.equals("haos_adminorgteam", entityNumber)) {
            para.put("formId", "hrcs_permotlazytreef7");
        } else {
            para.put("formId", "hrcs_permcommontreef7");
        }
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);


        String mainPageId = (String) formView.getFormShowParameter().getCustomParam("mainPageId");
        IFormView mainPageView = formView.getView(mainPageId);
        // The function is read from the main page cache, not from the currentHRbuCaFunc stored
        // with the clicked control.
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);

        if (HRStringUtils.equals("bos_org", entityNumber)) {
            QFilter filter = new QFilter("view", "=", HRbuFunc);
            showParameter.setCustomParam("view", filter);
            showParameter.setCustomParam("currentHRbuCaFunc", HRbuFunc);

            Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
            showParameter.setCaption((String) assignedHrBuCaMap.get(HRbuFunc).get("name"));
            boolean isOrgDim = HRStringUtils.isNotEmpty(dimId);
            showParameter.setCustomParam("isOrgDim", isOrgDim);
        } else if (HRStringUtils.equals("haos_adminorgteam", entityNumber)) {
            Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
            String prefix = assignedDimInfo.get(dimId).get("dimensionName") + "_";

            // For the key customteamblock#F1#G1#100#2001 this parses 2001.
            Long structId = Long.parseLong(key.substring(key.lastIndexOf("#") + 1));
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
            DynamicObject struct = serviceHelper.queryOne("name,otclassify.teamtype.id", structId);
            String structName = struct.getString("name");
            Long teamTypeId = struct.getLong("otclassify.teamtype.id");
            HRBaseServiceHelper teamTypeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
            DynamicObject teamType = teamTypeServiceHelper.queryOne("iscustom", new QFilter[]{new QFilter("id", "=", teamTypeId)});
            // The team type counts as custom only when iscustom reads 1, and that flag is passed
            // on to buildRootNode.
            boolean isCustomProjectStruct = HRStringUtils.equals("1", teamType.getString("iscustom"));
            // 构造一个虚拟的根节点
            PermTreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(Lists.newArrayList(structId), true, isCustomProjectStruct, formView);
            // An empty root id leaves nothing to show, so the form is not opened and no tip is
            // given.
            if (HRStringUtils.isEmpty(rootNode.getId())) {
                return;
            }

            showParameter.setCustomParam("dimensionName", assignedDimInfo.get(dimId).get("dimensionName"));
            showParameter.setCustomParam("structName", structName);
            showParameter.setCaption(prefix + structName);
        } else {
            Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
            showParameter.setCaption((String) assignedDimInfo.get(dimId).get("dimensionName"));

        }

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("dimId", dimId);
        showParameter.setCustomParam("controlId", key);
        showParameter.setCustomParam("htmlControlKey", htmlControlKey);
        showParameter.setCustomParam("entityNumber", entityNumber);

        // The callback action id is hrcs_permotlazytreef7 for both forms, so the plugin's close
        // handler receives that id whichever picker was opened.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hrcs_permotlazytreef7"));

        if (null != customCheckedValue) {
            showParameter.setCustomParam("customCheckValue", "1");
            showParameter.setCustomParam("checkValue", customCheckedValue);
        } else {
            showParameter.setCustomParam("checkValue", permPageCacheUtil.getDataPermMap().get(HRbuFunc));
        }
        setHeightAndWidth(showParameter);
        formView.showForm(showParameter);
    }

    public static void doCustomVectorAction(String key, IFormView formView, IFormPlugin plugin) {
        doCustomVectorAction(key, null, formView, plugin);
    }

    /**
     * Opens the common tree picker for a tree, list or checkbox field. For bos_org entities the
     * view filter uses the current function, but a dimension whose datasource is hrbu switches it
     * to that dimension's HR business unit, sets identify to funcDim and, when the system
     * parameter does not limit assignment ranges, skips permission control. The caption comes from
     * the assigned dimension info, or from the assigned function when dimId is empty. A missing
     * entry ends the click without opening anything.
     */
    public static void doCustomVectorAction(String key, RoleDataPermModel customCheckedValue, IFormView formView, IFormPlugin plugin) {
        Map<String, Object> controlMap = (Map<String, Object>) formView.getFormShowParameter().getCustomParam("controlMap");
        Map<String, String> tempMap = (Map<String, String>) controlMap.get(key);
        String entityNumber = tempMap.get("entityNumber");
        String dimensionNumber = tempMap.get("dimensionNumber");
        String dimId = tempMap.get("dimId");
        String htmlControlKey = tempMap.get("htmlControlKey");
        if (HRStringUtils.isEmpty(entityNumber)) {
            formView.showTipNotification(ResManager.loadKDString("控件未配置实体", "DynamicControlHelper_4",
                    "hrmp-hrcs-business", new Object[0]));
            return;
        }
        Map<String, Object> para = Maps.newHashMapWithExpectedSize(1);
        para.put("formId", "hrcs_permcommontreef7");

        String mainPageId = (String) formView.getFormShowParameter().getCustomParam("mainPageId");
        IFormView mainPageView = formView.getView(mainPageId);
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);

        boolean isBuFunc = false;
        String bBuFuncName = "";
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("mainPageId", formView.getFormShowParameter().getCustomParam("mainPageId"));
        showParameter.setCustomParam("dimId", dimId);
        showParameter.setCustomParam("controlId", key);
        showParameter.setCustomParam("htmlControlKey", htmlControlKey);

        showParameter.setCustomParam("entityNumber", entityNumber);

        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hrcs_permcommontreef7"));
        if (null != customCheckedValue) {
            showParameter.setCustomParam("customCheckValue", "1");
            showParameter.setCustomParam("checkValue", customCheckedValue);
        } else {
            showParameter.setCustomParam("checkValue", permPageCacheUtil.getDataPermMap().get(HRbuFunc));
        }
        setHeightAndWidth(showParameter);

        if (HRStringUtils.equals("bos_org", entityNumber)) {
            String formHrBuFunc = HRbuFunc;
            if (HRStringUtils.isNotEmpty(dimId)) {
                DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne("hrbu,datasource", Long.parseLong(dimId));
                // A missing dimension, or one with any other datasource, keeps the current
                // function as the view.
                if (null != dimension && HRStringUtils.equals("hrbu", dimension.getString("datasource"))) {
                    formHrBuFunc = dimension.getString("hrbu.number");
                    bBuFuncName = dimension.getString("hrbu.name");
                    isBuFunc = true;
                    if (!PermCheckUtil.getSysParamLimitAssignDimRange()) {
                        showParameter.setCustomParam("skipPermissionControl", "1");
                    }
                }
                showParameter.setCustomParam("identify", "funcDim");
            }
            QFilter filter = new QFilter("view", "=", formHrBuFunc);
            showParameter.setCustomParam("view", filter);
            showParameter.setCustomParam("currentHRbuCaFunc", formHrBuFunc);
            boolean isOrgDim = HRStringUtils.isNotEmpty(dimId);
            showParameter.setCustomParam("isOrgDim", isOrgDim);
        }
        if (HRStringUtils.isNotEmpty(dimId)) {
            Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
            if (null == assignedDimInfo || !assignedDimInfo.containsKey(dimId)) {
                LOGGER.info("Ignore click event with dim:[{}].", dimId);
                return;
            }
            showParameter.setCaption((String) assignedDimInfo.get(dimId).get("dimensionName"));
            // identify ends up as funcDim for hrbu-sourced bos_org dimensions, as common for other
            // dimensions, and as bizOrg when no dimension id is given.
            if (HRStringUtils.isEmpty((String) showParameter.getCustomParam("identify"))) {
                showParameter.setCustomParam("identify", "common");
            }
        } else {
            Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
            if (null == assignedHrBuCaMap || !assignedHrBuCaMap.containsKey(HRbuFunc)) {
                LOGGER.info("Ignore click event with func:[{}].", HRbuFunc);
                return;
            }
            showParameter.setCaption((String) assignedHrBuCaMap.get(HRbuFunc).get("name"));
            showParameter.setCustomParam("identify", "bizOrg");
        }
        // For hrbu dimensions, every parameter of the picker is first copied onto the current
        // form's show parameter before getDataInfo is called with formView, and the copied
        // parameters stay there afterwards. If no rows come back, the user gets a tip naming the
        // business unit and the picker is not opened.
        if (isBuFunc) {
            showParameter.getCustomParams().forEach((customParamKey, customParamValue) ->
                    formView.getFormShowParameter().setCustomParam(customParamKey, customParamValue)
            );
            DynamicObject[] items = PermCommonTreeHelper.getInstance().getDataInfo(formView, null);
            if (items.length == 0) {
                formView.showTipNotification(String.format(ResManager.loadKDString("您没有%1$s职能类型的组织范围，请先联系上级管理员分配范围", "DynamicControlHelper_9", "hrmp-hrcs-business", new Object[]{}), bBuFuncName));
                return;
            }

        }
        formView.showForm(showParameter);
    }

    /**
     * Supplies runtime control instances for the dynamic keys by prefix. dynbasedata gets a
     * MulBasedataEdit with the caller's F7 listener, and cbx gets a FieldEdit. Vector, view and
     * label keys get a Label wired to plugin for clicks, HTML keys get an Html, and cbwarn gets a
     * Label without a listener. dynbasedata and dynabasedata are different prefixes, so plain F7
     * fields and dynamic-condition vectors never collide, and customhtml also matches
     * customhtmlteamblock keys. Empty or unknown keys leave evt unchanged.
     */
    public static void dinamicSetCtrl(IFormView formView, IFormPlugin plugin, BeforeF7SelectListener beforeF7SelectListener, OnGetControlArgs evt, String evtKey) {
        if (HRStringUtils.isEmpty(evtKey)) {
            return;
        }
        if (evtKey.startsWith("dynbasedata")) {
            MulBasedataEdit mulBasedataEdit = new MulBasedataEdit();
            mulBasedataEdit.setKey(evtKey);
            mulBasedataEdit.setView(formView);
            mulBasedataEdit.setDisplayProp(evtKey);
            mulBasedataEdit.addBeforeF7SelectListener(beforeF7SelectListener);
            evt.setControl(mulBasedataEdit);
        } else if (evtKey.startsWith("cbx")) {
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(evtKey);
            fieldEdit.setView(formView);
            evt.setControl(fieldEdit);
        } else if (evtKey.startsWith("customvector") || evtKey.startsWith("customteamblock") || evtKey.startsWith("dynabasedatavector") || evtKey.startsWith("dynacheckboxvector")) {
            Label vector = new Label();
            vector.setKey(evtKey);
            vector.setView(formView);
            vector.addClickListener(plugin);
            evt.setControl(vector);
        } else if (evtKey.startsWith("customhtml") || evtKey.startsWith("dynabasedatahtml") || evtKey.startsWith("dynacheckboxhtml")) {
            Html html = new Html();
            html.setKey(evtKey);
            html.setView(formView);
            evt.setControl(html);
        } else if (evtKey.startsWith("label")) {
            Label label = new Label();
            label.setKey(evtKey);
            label.setView(formView);
            label.addClickListener(plugin);
            evt.setControl(label);
        } else if (evtKey.startsWith("customview") || evtKey.startsWith("orgcustomview") || evtKey.startsWith("funcdimcustomview") || evtKey.startsWith("basedatadimcustomview") || evtKey.startsWith("dynabasedataview")) {
            Label label = new Label();
            label.setKey(evtKey);
            label.setView(formView);
            label.addClickListener(plugin);
            evt.setControl(label);
        } else if (evtKey.startsWith("cbwarn")) {
            Label warnVectorAp = new Label();
            warnVectorAp.setKey(evtKey);
            warnVectorAp.setView(formView);
            evt.setControl(warnVectorAp);
        }
    }

    /**
     * Handles value changes on the generated fields by looking the property name up in the
     * controlMap cached on the main page. A cbxnotlimit box caches its flag through
     * DimensionHelper.cacheDim and then greys or restores the dimension's field according to its
     * showtype. An enum checkbox adds or removes its value, and a dynbasedata F7 replaces the
     * dimension's values with the new selection. Properties that are not in the map are logged and
     * ignored.
     */
    public static void handlePropertyChanged(IFormView formView, PropertyChangedArgs evt) {
        String property = evt.getProperty().getName();
        String mainPageId = (String) formView.getFormShowParameter().getCustomParam("mainPageId");
        IFormView mainFormView = formView.getView(mainPageId);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        Map<String, Map<String, Object>> controlMap = pageCacheUtil.getControlMap();

        Map<String, Object> control = controlMap.get(property);

        if (Objects.isNull(control)) {
            LOGGER.info("Can not get control[{}].", property);
            return;
        }

        String currentHRbuFunc = (String) control.get("currentHRbuCaFunc");
        String dimensionGroup = (String) control.get("dimensionGroup");
        String dimensionNumber = (String) control.get("dimensionNumber");
        String dimId = (String) control.get("dimId");

        LOGGER.info("Handle property[{}] changed. Current info currentHRbuFunc:{}, dimensionGroup: {}, dimensionNumber: {}, dimId: {}.",
                property, currentHRbuFunc, dimensionGroup, dimensionNumber, dimId);

        if (property.startsWith("cbx")) {
            Boolean checkBoxValue = (Boolean) formView.getModel().getValue(property);
            if (property.startsWith("cbxnotlimit")) {
                DimensionHelper.cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, null, checkBoxValue);

                Map<String, Map<String, Object>> assignedDimInfo = pageCacheUtil.getAssignedDimInfo();
                Map<String, Object> dimInfo = assignedDimInfo.get(dimId);
                // showType is taken from the main page's assigned dimension info, not from the
                // control map, and it decides which widget is switched.
                String controlType = (String) dimInfo.get("showType");

                String fieldCtrlKey = (String) control.get("fieldControl");
                if (HRStringUtils.isEmpty(fieldCtrlKey)) {
                    return;
                }
                // When not-limit is ticked, the dimension's own field is cleared or made
                // read-only; when it is unticked, the field is enabled again.
                if (checkBoxValue) {
                    switch (controlType) {
                        case "list":
                            if (fieldCtrlKey.startsWith("dynabasedatavector")) {
                                String tempKey = fieldCtrlKey.replaceFirst("dynabasedatavector", "dynabasedatahtml");
                                Html html = (Html) formView.getControl(tempKey);
                                html.setConent(String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>", "", ""));
                                tempKey = fieldCtrlKey.replaceFirst("dynabasedatahtml", "dynabasedatavector");
                                formView.setVisible(Boolean.FALSE, tempKey);

                                // Greys the bordered box recorded as htmlPanelControlKey by
                                // createCustomCommonControl, using the same colour as view mode at
                                // build time.
                                Map<String, Object> ctl = ImmutableMap.of("bc", "var(--disabled-contain-bg)");
                                formView.updateControlMetadata(((String) control.get("htmlPanelControlKey")).toLowerCase(Locale.ROOT), ctl);
                            }
                            formView.getModel().setValue(fieldCtrlKey, null);
                            formView.setEnable(Boolean.FALSE, fieldCtrlKey);
                            break;
                        case "checkbox":
                            if (fieldCtrlKey.startsWith("dynacheckboxvector")) {
                                String htmlCtrlKey = (String) control.get("htmlControl");
                                Html htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                                String htmlContent = String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>",
                                        "", "");
                                htmlCtrl.setConent(htmlContent);
                                formView.setEnable(Boolean.FALSE, fieldCtrlKey);
                                formView.setVisible(Boolean.FALSE, fieldCtrlKey);
                                break;
                            }
                            // For plain enum checkboxes, fieldControl holds a JSON list of cbx
                            // keys, such as [cbx41#F1#G1#100, cbx42#F1#G1#100]; each one is
                            // unticked and disabled.
                            List<String> keyList = (List<String>) SerializationUtils.fromJsonString(fieldCtrlKey, List.class);
                            keyList.forEach(key -> {
                                formView.getModel().setValue(key, Boolean.FALSE);
                                formView.setEnable(Boolean.FALSE, key);
                            });
                            break;
                        // The tree branch hides the search icon rather than disabling it, and
                        // greys the box whose key was copied onto this not-limit entry while the
                        // panel was built.
                        case "tree":
                            String htmlCtrlKey = (String) control.get("htmlControl");
                            Html htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                            String htmlContent = String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>",
                                    "", "");
                            htmlCtrl.setConent(htmlContent);
                            formView.setVisible(Boolean.FALSE, fieldCtrlKey);

                            Map<String, Object> ctl = ImmutableMap.of("bc", "var(--disabled-contain-bg)");
                            formView.updateControlMetadata(((String) control.get("htmlPanelControlKey")).toLowerCase(Locale.ROOT), ctl);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (controlType) {
                        case "list":
                            if (fieldCtrlKey.startsWith("dynabasedatavector")) {
                                String tempKey = fieldCtrlKey.replaceFirst("dynabasedatavector", "dynabasedatahtml");
                                Html html = (Html) formView.getControl(tempKey);
                                html.setConent(String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>", "", ""));
                                tempKey = fieldCtrlKey.replaceFirst("dynabasedatahtml", "dynabasedatavector");
                                formView.setVisible(Boolean.TRUE, tempKey);

                                // An empty bc clears the grey background that was set when
                                // not-limit was ticked.
                                Map<String, Object> ctl = ImmutableMap.of("bc", "");
                                formView.updateControlMetadata(((String) control.get("htmlPanelControlKey")).toLowerCase(Locale.ROOT), ctl);
                            }
                            formView.setEnable(Boolean.TRUE, fieldCtrlKey);
                            break;
                        case "checkbox":
                            if (fieldCtrlKey.startsWith("dynacheckboxvector")) {
                                String htmlCtrlKey = (String) control.get("htmlControl");
                                Html htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                                String htmlContent = String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>",
                                        "", "");
                                htmlCtrl.setConent(htmlContent);
                                formView.setEnable(Boolean.TRUE, fieldCtrlKey);
                                formView.setVisible(Boolean.TRUE, fieldCtrlKey);
                                break;
                            }
                            // Unticking only re-enables the enum checkboxes. Their values were
                            // cleared when not-limit was ticked and are not put back.
                            List<String> keyList = (List<String>) SerializationUtils.fromJsonString(fieldCtrlKey, List.class);
                            keyList.forEach(key -> {
                                formView.setEnable(Boolean.TRUE, key);
                            });
                            break;
                        case "tree":
                            String htmlCtrlKey = (String) control.get("htmlControl");
                            Html htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                            String htmlContent = String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>",
                                    "", "");
                            htmlCtrl.setConent(htmlContent);
                            formView.setVisible(Boolean.TRUE, fieldCtrlKey);
                            formView.setEnable(Boolean.TRUE, fieldCtrlKey);

                            Map<String, Object> ctl = ImmutableMap.of("bc", "");
                            formView.updateControlMetadata(((String) control.get("htmlPanelControlKey")).toLowerCase(Locale.ROOT), ctl);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // An enum checkbox carries its enum value. The dimension's current values are
                // taken from the main page's RoleDataPermModel for this function and group.
                String value = (String) control.get("value");

                Map<String, RoleDataPermModel> roleDataPermMap = pageCacheUtil.getDataPermMap();
                RoleDataPermModel roleDataPermModel = roleDataPermMap.get(currentHRbuFunc);
                if (roleDataPermModel == null) {
                    roleDataPermModel = new RoleDataPermModel();
                }
                Map<String, DimGrpModel> dimGrpMap = roleDataPermModel.getDimGroupMap();
                DimGrpModel dimGrpModel = dimGrpMap.get(dimensionGroup);
                // computeIfAbsent adds a DimModel to the group's map when the dimension has none
                // yet.
                TreeMap<String, DimModel> dimModelMap = dimGrpModel.getDimMap();
                DimModel dimModel = dimModelMap.computeIfAbsent(dimensionNumber, it -> new DimModel());
                Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                if (kd.bos.orm.util.CollectionUtils.isEmpty(dimValues)) {
                    dimValues = Maps.newHashMapWithExpectedSize(1);
                }

                // Ticking adds an entry keyed by the value, with an empty name and includeSub
                // false; unticking removes it. Example: starting from {A}, ticking B gives {A, B},
                // and unticking A then leaves {B}.
                if (checkBoxValue) {
                    Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                    tempMap.put("id", value);
                    tempMap.put("name", "");
                    tempMap.put("includeSub", false);
                    dimValues.put(value, tempMap);
                } else {
                    dimValues.remove(value);
                }

                // Blank and null keys are dropped before caching, so an entry with an empty value
                // never reaches cacheDim.
                dimValues.remove("");
                dimValues.remove(null);
                DimensionHelper.cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, dimValues, null);
            }
        } else if (property.startsWith("dynbasedata")) {
            // Only the first change-set entry is read. Its new value is the whole collection now
            // selected, so the cached values are rebuilt rather than merged: selecting records 11
            // and 12 caches keys 11 and 12, each with an empty name and includeSub false.
            DynamicObjectCollection collection = (DynamicObjectCollection) evt.getChangeSet()[0].getNewValue();
            Map<String, Map<String, Object>> dimValues = Maps.newHashMapWithExpectedSize(collection.size());
            for (DynamicObject dyn : collection) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                String id = dyn.getString("fbasedataid.id");
                tempMap.put("id", id);
                tempMap.put("name", "");
                tempMap.put("includeSub", false);
                dimValues.put(id, tempMap);
            }
            DimensionHelper.cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, dimValues, null);
        }
    }

    /**
     * Fixed size of 1180 by 628 pixels, used for both tree pickers.
     */
    private static void setHeightAndWidth(FormShowParameter showParameter) {
        OpenStyle openStyle = showParameter.getOpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("1180px");
        cssValue.setHeight("628px");
        openStyle.setInlineStyleCss(cssValue);
    }

    /**
     * Reads the otclass id and crossotclass name from hrcs_crossot into a map; when an otclass id
     * repeats, the name from the last row read is kept.
     */
    private static Map<Long, String> getAllCrossotIds() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_crossot");
        DataSet dataSet = serviceHelper.queryDataSet("DynamicControlHelper-getAllCrossotIds", "otclass.id,crossotclass.name");
        HashMap<Long, String> map = Maps.newHashMapWithExpectedSize(16);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            map.put(next.getLong(0), next.getString(1));
        }
        return map;
    }

    /**
     * Loads structure projects by id, collects each one's team type id, and maps each team type id
     * to its issyspreset flag. HRAdminGroupService.sorted is then called with the list and that
     * map for its effect on dynList, and the same list is returned.
     */
    public static List<DynamicObject> sortStructProjects(Set<Long> structProjectIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", structProjectIds)});

        List<Long> typeIdList = Lists.newArrayListWithExpectedSize(results.length);
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(results.length);
        for (DynamicObject result : results) {
            typeIdList.add(result.getLong("otclassify.teamtype.id"));
            dynList.add(result);
        }

        HRBaseServiceHelper typeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
        DynamicObject[] typeResults = typeServiceHelper.loadDynamicObjectArray(typeIdList.toArray());
        Map<Long, Boolean> typeMap = Arrays.stream(typeResults).collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getBoolean("issyspreset")));

        HRAdminGroupService.sorted(dynList, typeMap);
        return dynList;
    }
    /**
     * Same as sortStructProjects, except that projects are selected by number instead of id.
     */
    public static List<DynamicObject> sortStructProjectsByNumber(Set<String> structProjectNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", structProjectNumbers)});

        List<Long> typeIdList = Lists.newArrayListWithExpectedSize(results.length);
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(results.length);
        for (DynamicObject result : results) {
            typeIdList.add(result.getLong("otclassify.teamtype.id"));
            dynList.add(result);
        }

        HRBaseServiceHelper typeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
        DynamicObject[] typeResults = typeServiceHelper.loadDynamicObjectArray(typeIdList.toArray());
        Map<Long, Boolean> typeMap = Arrays.stream(typeResults).collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getBoolean("issyspreset")));

        HRAdminGroupService.sorted(dynList, typeMap);
        return dynList;
    }

    /**
     * Default extension hook: it adds no F7 filter.
     */
    public void addBDDimCustomFilters(BeforeF7SelectEvent evt, String currentHRbuCaFunc, String dimId) {

    }

    /**
     * The default contributes no enum filter; addCheckBoxField's nonNull filter drops the null
     * result, so only extensions can narrow the enum values.
     */
    @Override
    public Map<String, String> addEnumDimCustomFilters(String currentHRbuFunc, String dimId, Map<String, String> enumMap) {
        return null;
    }

    /**
     * By default the not-limit checkbox keeps the state it is given.
     */
    public boolean enableNotLimitCheckBox(String currentHRbuFunc, String dimId, boolean originalValue) {
        return originalValue;
    }
}
