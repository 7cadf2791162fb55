// Stand-in for the host platform (kd.bos): the form engine; opens a form from its metadata, runs its plug-ins in order and keeps its state.
package kd.bos.mvc.form;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.BindingContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** Views opened and not closed, the one on top being the one the user works in. */
    private static final Deque<FormView> OPEN = new ArrayDeque<>();
    /** Services a view hands out by class, beyond the client proxy and page cache. */
    private static final Map<Class<?>, Function<IFormView, Object>> SERVICES = new HashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.cardentry.", "kd.bos.form.chart.",
        "kd.bos.ext.form.control.", "kd.bos.filter.", "kd.bos.ext.hr.filter.control.",
        "kd.bos.ext.hr.metadata.form.control."};

    private static final java.util.Set<String> STANDARD_OPERATIONS = new java.util.HashSet<>(java.util.Arrays.asList(
        "save", "delete", "submit", "unsubmit", "audit", "unaudit", "enable", "disable"));

    protected FormShowParameter formShowParameter;
    protected String pageId;
    protected FormMeta meta;
    protected String entityId;
    protected BillModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final Map<String, Map<String, Object>> controlMetas = new LinkedHashMap<>();
    protected PageCache pageCache;
    protected FormView parentView;
    protected Object returnData;
    protected boolean closed;
    protected boolean cancelled;
    private boolean bound;
    protected OperationStatus status = OperationStatus.ADDNEW;
    protected String title;
    protected final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;
    private final ClientViewProxy clientViewProxy = new ClientViewProxy(this);
    private final kd.bos.entity.rule.RuleContainer<kd.bos.form.rule.FormRuleExecuteContext> ruleContainer =
        new kd.bos.entity.rule.RuleContainer<>();

    public static void registerService(Class<?> serviceClass, Function<IFormView, Object> factory) {
        SERVICES.put(serviceClass, factory);
    }

    /** The view on top: the last one opened (not inside another form) and not yet closed. */
    public static FormView current() {
        return OPEN.peek();
    }

    /** Forgets every open view (a fresh start). */
    public static void reset() {
        OPEN.clear();
        SessionManager.getCurrent().clear();
    }

    /** Opens a form: creates its plug-ins from metadata and runs them up to afterBindData. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        String formId = parameter.getFormId();
        FormMeta meta = FormMeta.get(formId);
        if (parameter instanceof ListShowParameter && !FormMeta.exists(formId)) {
            String bill = ((ListShowParameter) parameter).getBillFormId();
            meta = FormMeta.exists(bill) && FormMeta.get(bill).isList() ? FormMeta.get(bill) : meta;
            // a lookup (bos_listf7) opens the list form the entity's form names, and so runs its list plug-ins
            String lookupList = ((ListShowParameter) parameter).isLookUp() && FormMeta.exists(bill) ? FormMeta.get(bill).getJson().getString("lookupList") : null;
            meta = lookupList == null ? meta : FormMeta.get(lookupList);
        }
        FormView view;
        if (meta.isList() || parameter instanceof ListShowParameter) {
            view = new ListView();
        } else {
            view = new BaseView();
        }
        view.init(parameter, meta, parent);
        view.openForm();
        return view;
    }

    /**
     * Opens a form by id as a user would: a list form with a ListShowParameter, a bill or base-data
     * form with a BillShowParameter (custom param "pkId" opens that row), else a FormShowParameter;
     * "status" (ADDNEW|EDIT|VIEW) sets the status; the other params become custom params.
     */
    public static FormView open(String formId, Map<String, Object> params) {
        return open(formId, params, null);
    }

    /** The same, opened as a child of {@code parent} (its plug-ins see it as their parent view). */
    public static FormView open(String formId, Map<String, Object> params, FormView parent) {
        FormMeta meta = FormMeta.get(formId);
        Map<String, Object> ps = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
        FormShowParameter p;
        Object pk = ps.get("pkId");
        if (meta.isList()) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(meta.getEntity());
            p = lp;
        } else if ("bill".equals(meta.getKind()) || "base".equals(meta.getKind())) {
            // a base-data form gets a BaseShowParameter (itself a BillShowParameter)
            BillShowParameter bp = "base".equals(meta.getKind()) ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
            if (pk != null) {
                bp.setPkId(pk);
                bp.setStatus(OperationStatus.EDIT);
            }
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        Object pageId = ps.remove("pageId");
        if (pageId != null) {
            p.setPageId(String.valueOf(pageId)); // a page id the caller chooses (other forms find the page by it)
        }
        Object caption = ps.remove("caption");
        if (caption != null) {
            p.setCaption(String.valueOf(caption)); // the title the opener gives
        }
        Object status = ps.remove("status");
        if (status != null) {
            p.setStatus(OperationStatus.valueOf(String.valueOf(status).toUpperCase()));
        }
        p.setCustomParams(ps);
        return open(p, parent);
    }

    /**
     * A user click on KEY: a toolbar item (metadata "toolbar", or KEY a toolbar and ARG its item);
     * a tree node (ARG the node id); a grid or list row (ARG the row); a tab page (ARG the page);
     * a search (ARG the text); a base-data field's lookup (ARG the row, if an entry field); else a
     * button or label click. An item or button with metadata "operation" then runs it.
     */
    public void click(String key, String arg) {
        Map<String, Object> cm = getControlMeta(key);
        Toolbar owner = toolbarOf(key);
        String opKey = cm == null || cm.get("operation") == null ? null : String.valueOf(cm.get("operation"));
        if (owner != null) {
            if (owner.itemClick(key.toLowerCase(), opKey) && opKey != null) {
                invokeOperation(opKey);
            }
            return;
        }
        Control c = getControl(key);
        if (c instanceof Toolbar) {
            Map<String, Object> im = arg == null ? null : getControlMeta(arg);
            String itemOp = im == null || im.get("operation") == null ? null : String.valueOf(im.get("operation"));
            if (((Toolbar) c).itemClick(arg, itemOp) && itemOp != null) {
                invokeOperation(itemOp);
            }
        } else if (c instanceof kd.bos.form.control.TreeView && arg != null && arg.matches("expand\\s+\\S+")) {
            // "expand NODEID": the user opens the node, the tree asks for its children
            kd.bos.form.control.TreeView t = (kd.bos.form.control.TreeView) c;
            String id = arg.trim().split("\\s+")[1];
            kd.bos.entity.tree.TreeNode n = t.findNode(id);
            t.queryTreeNodeChildren(n == null ? null : n.getParentid(), id);
        } else if (c instanceof kd.bos.form.control.TreeView && arg != null && arg.matches("(un)?check\\s+\\S+")) {
            String[] cn = arg.trim().split("\\s+");
            ((kd.bos.form.control.TreeView) c).treeNodeCheck(cn[1], "check".equals(cn[0]));
        } else if (c instanceof kd.bos.form.control.TreeView) {
            kd.bos.form.control.TreeView t = (kd.bos.form.control.TreeView) c;
            kd.bos.entity.tree.TreeNode n = t.findNode(arg);
            t.treeNodeClick(n == null ? null : n.getParentid(), arg);
        } else if (c instanceof kd.bos.list.BillList && arg != null && arg.trim().contains(" ")) {
            // "ROW FIELD": a click on the hyperlink of that row's field
            String[] rf = arg.trim().split("\\s+", 2);
            ((kd.bos.list.BillList) c).hyperLinkClick(Integer.parseInt(rf[0]), rf[1]);
        } else if (c instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) c).listRowClick(Integer.parseInt(arg));
        } else if (c instanceof kd.bos.form.control.AbstractGrid && arg != null && arg.trim().contains(" ")) {
            // "ROW FIELD": a click on the hyperlink of that grid row's field
            String[] rf = arg.trim().split("\\s+", 2);
            ((kd.bos.form.control.AbstractGrid) c).hyperLinkClick(Integer.parseInt(rf[0]), rf[1]);
        } else if (c instanceof kd.bos.form.control.AbstractGrid) {
            ((kd.bos.form.control.AbstractGrid) c).rowClick(Integer.parseInt(arg));
        } else if (c instanceof kd.bos.form.container.Tab) {
            ((kd.bos.form.container.Tab) c).selectTab(arg);
        } else if (c instanceof kd.bos.form.control.Search) {
            ((kd.bos.form.control.Search) c).search(arg == null ? "" : arg);
        } else if (c instanceof BasedataEdit && "new".equals(arg)) {
            ((BasedataEdit) c).quickAddNew();
        } else if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).click(arg == null ? -1 : Integer.parseInt(arg));
        } else if (c.click() && opKey != null) {
            invokeOperation(opKey);
        }
    }

    /** A user selects rows: of the named grid or list, else of the main list (list form) or the first grid. */
    public Control select(String key, int... rows) {
        Control c = key != null ? getControl(key) : null;
        if (c == null && this instanceof ListView) {
            c = ((ListView) this).getBillList();
        }
        if (c == null) {
            for (Control x : controls.values()) {
                if (x instanceof kd.bos.form.control.AbstractGrid) {
                    c = x;
                    break;
                }
            }
        }
        if (!(c instanceof kd.bos.form.control.AbstractGrid)) {
            throw new IllegalStateException("no grid to select in on " + getFormId());
        }
        ((kd.bos.form.control.AbstractGrid) c).selectRows(rows);
        return c;
    }

    protected void init(FormShowParameter parameter, FormMeta formMeta, FormView parent) {
        this.formShowParameter = parameter;
        this.meta = formMeta;
        this.parentView = parent;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : UUID.randomUUID().toString().replace("-", "");
        parameter.setPageId(pageId);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormId());
        }
        this.pageCache = new PageCache(pageId);
        this.controlMetas.putAll(formMeta.getControls());
        this.entityId = resolveEntityId();
        this.status = parameter.getStatus() == null ? OperationStatus.ADDNEW : parameter.getStatus();
        this.title = parameter.getCaption() != null ? parameter.getCaption() : formMeta.getCaption();
    }

    protected String resolveEntityId() {
        return meta.getEntity() != null ? meta.getEntity() : meta.getFormId();
    }

    protected MainEntityType loadEntityType() {
        MainEntityType t = null;
        try {
            t = EntityMetadataCache.getDataEntityType(entityId);
        } catch (RuntimeException e) {
            t = null;
        }
        return t != null ? t : new MainEntityType(entityId);
    }

    protected void createPlugins() {
        List<String> names = new ArrayList<>(meta.getPlugins());
        names.addAll(formShowParameter.getCustPlugins());
        for (String name : names) {
            try {
                Constructor<?> c = Class.forName(name, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor();
                c.setAccessible(true);
                IFormPlugin p = (IFormPlugin) c.newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name + " of form " + getFormId(), e);
            }
        }
    }

    protected void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    protected boolean isEmbedded() {
        ShowType t = formShowParameter.getOpenStyle() == null ? null : formShowParameter.getOpenStyle().getShowType();
        return t == ShowType.InContainer || t == ShowType.InCurrentForm;
    }

    /** The host's opening sequence. */
    protected void openForm() {
        SessionManager.getCurrent().addView(this);
        model = new BillModel(loadEntityType());
        createPlugins();
        for (IFormPlugin p : plugins) {
            model.addDataModelChangeListener(new IDataModelChangeListener() {
                @Override
                public void beforePropertyChanged(PropertyChangedArgs e) {
                    if (p instanceof IDataModelChangeListener) {
                        ((IDataModelChangeListener) p).beforePropertyChanged(e);
                    }
                }

                @Override
                public void propertyChanged(PropertyChangedArgs e) {
                    p.propertyChanged(e);
                }
            });
        }
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, formShowParameter);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                cancelled = true;
                closed = true;
                SessionManager.getCurrent().removeView(pageId);
                HostLog.add("[open cancelled " + getFormId() + "] " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
                return;
            }
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(getFormShowParameter());
        fire(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setEntityType(typeArgs.getNewEntityType());
        }
        if (!isEmbedded()) {
            OPEN.push(this);
        }
        loadData();
        HostLog.add("[opened " + getFormId() + (title == null ? "" : " \"" + title + "\"") + "]");
        bindData();
    }

    protected Object getPkIdParameter() {
        if (formShowParameter instanceof BillShowParameter) {
            return ((BillShowParameter) formShowParameter).getPkId();
        }
        return null;
    }

    protected void loadData() {
        Object pkId = getPkIdParameter();
        if (pkId != null && !"".equals(pkId)) {
            model.beginInit();
            DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pkId, entityId);
            model.createNewData(loaded);
            model.endInit();
            if (status == OperationStatus.ADDNEW) {
                status = OperationStatus.EDIT;
            }
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            BizDataEventArgs args = new BizDataEventArgs(this);
            fire(p -> p.createNewData(args));
            model.beginInit();
            if (args.getDataEntity() instanceof DynamicObject) {
                model.createNewData((DynamicObject) args.getDataEntity());
            } else {
                model.createNewData();
            }
            model.endInit();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    protected void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        for (String key : new ArrayList<>(controlMetas.keySet())) {
            getControl(key);
        }
        for (Control c : new ArrayList<>(controls.values())) {
            // a control a plug-in handed for one key that names another key is not the form's control
            if (c.getKey() != null && controls.get(c.getKey().toLowerCase()) != c) {
                continue;
            }
            c.bindData(new BindingContext(model.getDataEntity()));
        }
        bound = true;
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Whether the page shows the form's data yet (its controls were bound once). */
    public boolean isBound() {
        return bound;
    }

    // ---- identity, model, cache -------------------------------------------------------------

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getFormId() {
        return formShowParameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getTitle() {
        return title;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /**
     * This does nothing in this stub, while the platform's view keeps the form's show parameter in
     * its cache here.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** The open form shown inside this one's container TARGETKEY (ShowType.InContainer), the last one if several. */
    public FormView embedded(String targetKey) {
        FormView found = null;
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            FormView f = (FormView) v;
            if (f.parentView == this && f.isEmbedded() && !f.closed
                    && targetKey.equalsIgnoreCase(f.formShowParameter.getOpenStyle().getTargetKey())) {
                found = f;
            }
        }
        return found;
    }

    @Override
    public IFormView getView(String id) {
        return SessionManager.getCurrent().getView(id);
    }

    @Override
    public IFormView getViewNoPlugin(String id) {
        // This stub gives the same view as getView, with its plug-ins, while the platform's method
        // gives the view without them.
        return getView(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == kd.bos.entity.rule.RuleContainer.class) {
            return (T) ruleContainer;
        }
        Function<IFormView, Object> f = SERVICES.get(serviceClass);
        return f == null ? null : (T) f.apply(this);
    }

    // ---- controls ----------------------------------------------------------------------------

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = createControl(k);
            c.setKey(k);
            c.setView(this);
            OnGetControlArgs args = new OnGetControlArgs(this, k, c);
            controls.put(k, c);
            // plug-ins are asked only for controls the form's metadata does not hold (added at run time)
            if (!controlMetas.containsKey(k) && controlMetas.values().stream()
                    .noneMatch(m -> m.get("items") instanceof List && ((List<?>) m.get("items")).contains(k))) {
                fire(p -> p.onGetControl(args));
            }
            if (args.getControl() != null && args.getControl() != c) {
                c = args.getControl();
                if (c.getKey() == null) {
                    c.setKey(k);
                }
                c.setView(this);
                controls.put(k, c);
            }
        }
        return (T) c;
    }

    public Map<String, Object> getControlMeta(String key) {
        return controlMetas.get(key == null ? null : key.toLowerCase());
    }

    protected Control createControl(String key) {
        Map<String, Object> cm = controlMetas.get(key);
        Control c = null;
        if (cm != null && cm.get("type") != null) {
            c = newControl(String.valueOf(cm.get("type")));
        }
        if (c == null) {
            for (Map<String, Object> other : controlMetas.values()) {
                if (key.equals(String.valueOf(other.get("toolbar")).toLowerCase())) {
                    c = new Toolbar();
                    break;
                }
            }
        }
        if (c == null) {
            c = defaultControl(key);
        }
        if (cm != null) {
            configure(c, cm);
        }
        return c;
    }

    /** Applies a control's metadata properties (list entity, entry, columns...). */
    protected void configure(Control c, Map<String, Object> cm) {
        if (c instanceof Container && cm.get("items") instanceof List) {
            // A panel's or tab's children (a tab's pages) in order; a tab starts on its first page.
            for (Object item : (List<?>) cm.get("items")) {
                Control child = getControl(String.valueOf(item));
                if (!((Container) c).getItems().contains(child)) {
                    ((Container) c).getItems().add(child);
                }
            }
            if (c instanceof kd.bos.form.container.Tab && ((kd.bos.form.container.Tab) c).getCurrentTab() == null
                    && !((Container) c).getItems().isEmpty()) {
                ((kd.bos.form.container.Tab) c).activeTab(((Container) c).getItems().get(0).getKey());
            }
        }
        if (c instanceof kd.bos.list.BillList) {
            kd.bos.list.BillList bl = (kd.bos.list.BillList) c;
            Object entity = cm.get("entity") != null ? cm.get("entity") : cm.get("billFormId");
            if (entity != null) {
                bl.setBillFormId(String.valueOf(entity));
            }
            if (cm.get("entry") != null) {
                bl.setEntryEntity(String.valueOf(cm.get("entry")));
            }
            if (cm.get("columns") instanceof List) {
                List<String> cols = new ArrayList<>();
                ((List<?>) cm.get("columns")).forEach(o -> cols.add(String.valueOf(o)));
                bl.setColumnFields(cols);
            }
        }
    }

    private static Control newControl(String type) {
        List<String> names = new ArrayList<>();
        if (type.contains(".")) {
            names.add(type);
        } else {
            for (String p : CONTROL_PACKAGES) {
                names.add(p + type);
            }
        }
        for (String n : names) {
            try {
                Class<?> cls = Class.forName(n, true, Thread.currentThread().getContextClassLoader());
                if (Control.class.isAssignableFrom(cls)) {
                    Constructor<?> ctor = cls.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    return (Control) ctor.newInstance();
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + type, e);
            }
        }
        throw new IllegalStateException("unknown control type " + type);
    }

    /** A control for a key without metadata: by the model's field, else by the key's name. */
    protected Control defaultControl(String key) {
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof MulComboProp) {
            return new MulComboEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        if (p != null) {
            return new TextEdit();
        }
        String[][] byName = {{"filtercontainer", "FilterContainer"}, {"toolbar", "Toolbar"}, {"billlist", "BillList"},
            {"treeview", "TreeView"}, {"tree", "TreeView"}, {"entryentity", "EntryGrid"}, {"entry", "EntryGrid"},
            {"search", "Search"}, {"tabpage", "Container"}, {"tab", "Tab"}, {"flex", "Container"},
            {"panel", "Container"}, {"container", "Container"}, {"label", "Label"}, {"lbl", "Label"},
            {"btn", "Button"}, {"button", "Button"}, {"html", "Html"}, {"vector", "Vector"},
            {"richtext", "RichTextEditor"}};
        for (String[] rule : byName) {
            if (key.contains(rule[0])) {
                return newControl(rule[1]);
            }
        }
        return new Control();
    }

    @Override
    public Control getRootControl() {
        Container root = new Container();
        root.setKey(getFormId());
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    public void addCustomControls(String... keys) {
        // the keys are only registered: the plug-ins are asked for these controls when a key is first
        // looked up (getControl asks them for any key the metadata does not hold)
    }

    @Override
    public void createControlIndex(List<Control> list) {
        if (list == null) {
            return;
        }
        for (Control c : list) {
            if (c != null && c.getKey() != null) {
                c.setView(this);
                controls.put(c.getKey().toLowerCase(), c);
                if (c instanceof Container) {
                    createControlIndex(((Container) c).getItems());
                }
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Control c = getControl(key);
        c.getProperties().put("metadata", metadata);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            getControl(k).setVisible(Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            getControl(k).setEnable(Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String k : keys) {
            getControl(k).getProperties().put("enable[" + rowIndex + "]", Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void updateView() {
        // the page shows the model again: every control binds its data anew (a paged grid re-reads its rows)
        for (Control c : new ArrayList<>(controls.values())) {
            c.bindData(new BindingContext(model.getDataEntity()));
        }
    }

    @Override
    public void updateView(String key) {
        // the control's data is sent to the page again
        Control c = key == null ? null : controls.get(key.toLowerCase());
        if (c != null) {
            c.bindData(new BindingContext(model.getDataEntity()));
        }
    }

    /**
     * This does nothing in this stub, unlike the one-key overload above, which binds the control
     * again; the platform sends the given row of the control to the page again.
     */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setFormTitle(ILocaleString t) {
        this.title = t == null ? null : t.getLocaleValue();
    }

    // ---- children ----------------------------------------------------------------------------

    /** The custom parameters travel as JSON: lists arrive as JSONArray, maps as JSONObject (numbers keep their type). */
    @Override
    public void showForm(FormShowParameter parameter) {
        // In this stub the child form opens at once in the same thread, and its whole opening
        // sequence runs before showForm returns; the platform only asks the client page to open
        // it.
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Collection || v instanceof Map ? com.alibaba.fastjson.JSON.toJSON(v) : v);
        open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * This is empty in this stub: the client actions queued on the other view are not sent along,
     * as the platform's view sends them.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The data the form hands back when it closes without calling returnDataToParent. */
    protected Object defaultReturnData() {
        return null;
    }

    /** A user closes the form: beforeClosed, then the parent's callback hears the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
            if (e.isCancel()) {
                HostLog.add("[close cancelled " + getFormId() + "]");
                return;
            }
        }
        closeClient();
    }

    /** The client closes the page at once, without asking the plug-ins' beforeClosed again. */
    public void closeClient() {
        if (closed) {
            return;
        }
        closed = true;
        OPEN.remove(this);
        SessionManager.getCurrent().removeView(pageId);
        fire(p -> p.pageRelease(new EventObject(this)));
        Object data = returnData != null ? returnData : defaultReturnData();
        HostLog.add("[closed " + getFormId() + "]" + (data == null ? "" : " returned " + data));
        CloseCallBack cb = formShowParameter.getCloseCallBack();
        if (parentView != null && cb != null && !parentView.closed) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), data);
            Object target = cb.getPlugin();
            if (target instanceof BasedataEdit) {
                if (data instanceof ListSelectedRowCollection) {
                    ((BasedataEdit) target).f7Selected((ListSelectedRowCollection) data);
                }
            } else if (target instanceof ListView) {
                ((ListView) target).refresh();
            } else if (target instanceof IFormPlugin) {
                ((IFormPlugin) target).closedCallBack(evt);
            } else {
                for (IFormPlugin p : new ArrayList<>(parentView.plugins)) {
                    if (p.getClass().getName().equals(cb.getClassName())) {
                        p.closedCallBack(evt);
                    }
                }
            }
        }
    }

    // ---- operations --------------------------------------------------------------------------

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    protected ListSelectedRowCollection selectedRowsForOperation() {
        return null;
    }

    /** The data an entity operation runs on: the form's data entity. */
    protected DynamicObject[] operationData(ListSelectedRowCollection selected) {
        return new DynamicObject[] {model.getDataEntity()};
    }

    protected boolean isEntityOperation(String operateKey) {
        com.alibaba.fastjson.JSONObject js = kd.bos.host.Meta.hasEntity(entityId) ? kd.bos.host.Meta.json("entity", entityId) : null;
        if (js == null) {
            return false;
        }
        com.alibaba.fastjson.JSONObject ops = js.getJSONObject("operations");
        if (ops != null && ops.containsKey(operateKey)) {
            return true;
        }
        return !"form".equals(meta.getKind()) && STANDARD_OPERATIONS.contains(operateKey);
    }

    /** The type of the entity's operation in its metadata, or null. */
    protected String operationType(String operateKey) {
        com.alibaba.fastjson.JSONObject js = entityId != null && kd.bos.host.Meta.hasEntity(entityId) ? kd.bos.host.Meta.json("entity", entityId) : null;
        com.alibaba.fastjson.JSONObject ops = js == null ? null : js.getJSONObject("operations");
        com.alibaba.fastjson.JSONObject op = ops == null ? null : ops.getJSONObject(operateKey);
        return op == null ? null : op.getString("type");
    }

    /** beforeDoOperation, the operation (the entity's through the operation engine), afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = FormOperate.create(operateKey, operationType(operateKey), this, option);
        ListSelectedRowCollection selected = selectedRowsForOperation();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                HostLog.add("[operation " + operateKey + " cancelled]" + (before.getCancelMessage() == null ? "" : " " + before.getCancelMessage()));
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                r.setMessage(before.getCancelMessage());
                return r;
            }
        }
        OperationResult result;
        if (isEntityOperation(operateKey)) {
            result = mustInputLeftEmpty(operateKey);
            result = result != null ? result : OperationServiceHelper.executeOperate(operateKey, entityId, operationData(selected), op.getOption());
            HostLog.add("[operation " + operateKey + "] " + (result.isSuccess() ? "success" : "failed") + describeResult(result));
            afterEntityOperation(operateKey, result);
        } else {
            result = new OperationResult();
            result.setSuccess(true);
            formOperation(operateKey);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result, selected);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** Save and submit first check the shown fields a plug-in made must-input: a failed result naming each left empty, else null. */
    private OperationResult mustInputLeftEmpty(String operateKey) {
        String kind = operationType(operateKey) == null ? operateKey : operationType(operateKey);
        OperationResult r = new OperationResult();
        for (Control c : "save".equals(kind) || "submit".equals(kind) ? controls.values() : new ArrayList<Control>()) {
            Object v = c instanceof kd.bos.form.field.FieldEdit && ((kd.bos.form.field.FieldEdit) c).isMustInput() && c.isVisible() ? model.getValue(c.getKey()) : "-";
            if (v == null || "".equals(v) || v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty()) {
                r.addErrorInfo(new kd.bos.entity.operate.result.OperateErrorInfo("请填写“" + ((kd.bos.form.field.FieldEdit) c).getDisplayName().getLocaleValue() + "”。",
                        kd.bos.entity.validate.ErrorLevel.Error, model.getPKValue()));
            }
        }
        r.setSuccess(false);
        return r.getAllErrorInfo().isEmpty() ? null : r;
    }

    private static String describeResult(OperationResult r) {
        StringBuilder sb = new StringBuilder();
        if (r.getMessage() != null && !r.getMessage().isEmpty()) {
            sb.append(": ").append(r.getMessage());
        }
        r.getAllErrorInfo().forEach(i -> sb.append("\n  ").append(i.getMessage()));
        return sb.toString();
    }

    protected void afterEntityOperation(String operateKey, OperationResult result) {
        if (result.isSuccess() && "save".equals(operateKey) && status == OperationStatus.ADDNEW) {
            status = OperationStatus.EDIT;
        }
        if (result.isSuccess()) {
            model.setDataChanged(false);
        }
    }

    /** An operation of the form only (no entity work). */
    protected void formOperation(String operateKey) {
        if ("close".equals(operateKey)) {
            close();
        } else if ("newentry".equals(operateKey) || "deleteentry".equals(operateKey)) {
            // the entry a button's metadata names ("entry") gains a row, or loses its current one
            for (Map<String, Object> cm : controlMetas.values()) {
                if (operateKey.equals(cm.get("operation")) && cm.get("entry") != null) {
                    String entry = String.valueOf(cm.get("entry"));
                    if ("newentry".equals(operateKey)) {
                        model.createNewEntryRow(entry);
                    } else if (model.getEntryCurrentRowIndex(entry) >= 0) {
                        model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                    }
                    return;
                }
            }
        }
    }

    // ---- messages ----------------------------------------------------------------------------

    @Override
    public void openUrl(String url) {
        // This stub only logs the URL; the platform has the client page open it.
        HostLog.add("[url] " + url);
    }

    /**
     * This stub shows no loading mask and logs nothing, in this overload and in the two below; the
     * platform shows the mask on the page and hides it again.
     */
    @Override
    public void showLoading(ILocaleString text) {
    }

    @Override
    public void showLoading(ILocaleString text, int timeout) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showMessage(String message) {
        // This stub writes messages to HostLog instead of showing a message box on the client
        // page, and the overloads below ignore the message type and the box options.
        HostLog.add("[message] " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        HostLog.add("[message] " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showMessage(message, detail, type);
        // In this stub the user's answer reaches this listener only through a later answerConfirm
        // call on this view; the platform calls back when the user closes the box on the page.
        pendingConfirm = listener;
    }

    @Override
    public void showTipNotification(String message) {
        // The check looks at the whole HostLog, so a tip that any form has already logged is
        // dropped until HostLog.drain empties the log; the platform shows the tip each time.
        if (!HostLog.all().contains("[tip] " + message)) { // the same tip again before the user acts shows once
            HostLog.add("[tip] " + message);
        }
    }

    @Override
    public void showTipNotification(String message, Integer showTime) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        // This stub only logs error and success notifications, with no show time; the platform
        // shows them on the page.
        HostLog.add("[error] " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        HostLog.add("[success] " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        HostLog.add("[confirm] " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        HostLog.add("[confirm" + (listener == null ? "" : " " + listener.getCallBackId()) + "] " + message);
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message + (detail == null || detail.isEmpty() ? "" : " | " + detail), options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message, detail, options, confirmType, listener, buttonNames);
        pendingCustomValue = customValue;
    }

    /** A custom client control raises an event (name and text argument): every plug-in hears it. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs evt = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(evt));
    }

    /** The user answers the open confirm box: its listener's plug-in (or every plug-in) hears it. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        String custom = pendingCustomValue;
        pendingConfirm = null;
        pendingCustomValue = null;
        if (l == null) {
            HostLog.add("[no confirm open]");
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, l.getCallBackId(), result, custom);
        if (l.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) l.getPlugin()).confirmCallBack(evt);
        } else {
            fire(p -> p.confirmCallBack(evt));
        }
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        if (tip != null && !tip.isSuccess()) {
            HostLog.add("[field tip] " + tip);
        }
    }

    @Override
    public void showFieldTips(List<FieldTip> tips) {
        if (tips != null) {
            tips.forEach(this::showFieldTip);
        }
    }

    /** Finds the toolbar an item belongs to (from metadata "toolbar"), if any. */
    public Toolbar toolbarOf(String itemKey) {
        Map<String, Object> cm = controlMetas.get(itemKey.toLowerCase());
        if (cm != null && cm.get("toolbar") != null) {
            return getControl(String.valueOf(cm.get("toolbar")));
        }
        return null;
    }

    @Override
    public String toString() {
        return getFormId() + "(" + pageId + ")";
    }
}
