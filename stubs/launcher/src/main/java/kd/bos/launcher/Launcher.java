// Stand-in for the host platform (kd.bos): the program's start, a typed-command shell that does the host's part.
package kd.bos.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads commands (one a line, '#' starts a comment) from a file or standard input and prints the
 * result of each. stubs/METADATA.md lists the commands.
 */
public class Launcher {
    private final PrintStream out;
    private Path baseDir;

    public Launcher(PrintStream out, Path baseDir) {
        this.out = out;
        this.baseDir = baseDir;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        RequestContext.getOrCreate();
        if (args.length == 0 || "-".equals(args[0])) {
            new Launcher(out, Paths.get("").toAbsolutePath()).run(System.in);
        } else {
            Path file = Paths.get(args[0]).toAbsolutePath();
            try (InputStream in = Files.newInputStream(file)) {
                new Launcher(out, file.getParent()).run(in);
            }
        }
    }

    public void run(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            String cmd = line.trim();
            if (cmd.isEmpty() || cmd.startsWith("#")) {
                continue;
            }
            out.println("> " + cmd);
            FormView before = FormView.current();
            try {
                execute(cmd);
                FormView after = FormView.current();
                if (after != null && after != before && !cmd.toLowerCase().startsWith("open ")
                        && !cmd.toLowerCase().startsWith("close")) {
                    printLog();
                    show(after);
                }
            } catch (Throwable e) {
                Throwable c = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
                out.println("  ! " + c.getClass().getSimpleName() + ": " + c.getMessage());
            }
            printLog();
        }
    }

    private void printLog() {
        for (String l : HostLog.drain()) {
            out.println("  " + l.replace("\n", "\n  "));
        }
    }

    /** Runs one command line. */
    public void execute(String cmd) throws Exception {
        String[] parts = cmd.split("\\s+", 2);
        String verb = parts[0].toLowerCase();
        String rest = parts.length > 1 ? parts[1].trim() : "";
        List<String> args = tokens(rest);
        switch (verb) {
            case "load":
                load(path(rest));
                break;
            case "sql":
                sql(path(rest));
                break;
            case "open":
                open(args);
                break;
            case "set":
                set(args);
                break;
            case "click":
                click(args);
                break;
            case "do":
                doOperation(args.get(0));
                break;
            case "select":
                select(args);
                break;
            case "answer":
                answer(args.get(0));
                break;
            case "close":
                close();
                break;
            case "show":
                show(current());
                break;
            case "op":
                op(args);
                break;
            case "call":
                call(rest);
                break;
            case "task":
                task(args);
                break;
            case "message":
                message(args);
                break;
            case "query":
                query(rest);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + verb);
        }
    }

    // ---- parsing -----------------------------------------------------------------------------

    /** Splits on blanks, keeping 'quoted' or "quoted" parts together. */
    static List<String> tokens(String s) {
        List<String> list = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        boolean any = false;
        for (char ch : s.toCharArray()) {
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                } else {
                    cur.append(ch);
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
                any = true;
            } else if (Character.isWhitespace(ch)) {
                if (any || cur.length() > 0) {
                    list.add(cur.toString());
                    cur.setLength(0);
                    any = false;
                }
            } else {
                cur.append(ch);
            }
        }
        if (any || cur.length() > 0) {
            list.add(cur.toString());
        }
        return list;
    }

    private Path path(String p) {
        Path path = Paths.get(p.trim());
        return path.isAbsolute() ? path : baseDir.resolve(path).normalize();
    }

    private static Map<String, String> params(List<String> args, int from) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = from; i < args.size(); i++) {
            String a = args.get(i);
            int eq = a.indexOf('=');
            if (eq > 0) {
                m.put(a.substring(0, eq), a.substring(eq + 1));
            }
        }
        return m;
    }

    /** A typed value: a JSON number, boolean, array or object, else the text. */
    static Object value(String text) {
        if (text == null || "null".equals(text)) {
            return null;
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new java.math.BigDecimal(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("[") || text.startsWith("{")) {
            return JSON.parse(text);
        }
        return text;
    }

    // ---- data --------------------------------------------------------------------------------

    /**
     * Rows into the store: {"entity": [ {field: value, ...}, ... ], ...}. A base-data field takes
     * the referred row's id, an entry a list of row objects.
     */
    private void load(Path file) throws IOException {
        JSONObject json = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object o : (JSONArray) e.getValue()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(e.getKey());
                for (Map.Entry<String, Object> f : ((JSONObject) o).entrySet()) {
                    row.set(f.getKey(), f.getValue());
                }
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            out.println("  " + e.getKey() + ": " + rows.size() + " rows");
        }
    }

    /** Statements (separated by ';') into the in-process database; a select prints its rows. */
    private void sql(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        for (String stmt : splitSql(text)) {
            if (stmt.toLowerCase().startsWith("select")) {
                List<String> lines = DB.query(DBRoute.base, stmt, rs -> {
                    List<String> l = new ArrayList<>();
                    int n = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        List<String> cells = new ArrayList<>();
                        for (int i = 1; i <= n; i++) {
                            cells.add(rs.getMetaData().getColumnLabel(i).toLowerCase() + "=" + rs.getObject(i));
                        }
                        l.add(String.join(", ", cells));
                    }
                    return l;
                });
                lines.forEach(l -> out.println("  " + l));
            } else {
                DB.execute(DBRoute.base, stmt);
            }
        }
        out.println("  ok");
    }

    static List<String> splitSql(String text) {
        List<String> list = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inString = false;
        for (String line : text.split("\n")) {
            if (!inString && line.trim().startsWith("--")) {
                continue;
            }
            for (char ch : (line + "\n").toCharArray()) {
                if (ch == '\'') {
                    inString = !inString;
                }
                if (ch == ';' && !inString) {
                    if (!cur.toString().trim().isEmpty()) {
                        list.add(cur.toString().trim());
                    }
                    cur.setLength(0);
                } else {
                    cur.append(ch);
                }
            }
        }
        if (!cur.toString().trim().isEmpty()) {
            list.add(cur.toString().trim());
        }
        return list;
    }

    /** query ENTITY [FIELDS|*] [FILTER]: the rows that pass the filter (a QFilter expression). */
    private void query(String rest) {
        String[] p = rest.split("\\s+", 3);
        String entity = p[0];
        String fields = p.length > 1 ? p[1] : "*";
        String filter = p.length > 2 ? p[2] : null;
        if ("*".equals(fields)) {
            fields = String.join(",", allFields(entity));
        }
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[] {QFilter.of(filter)};
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, filters);
        for (DynamicObject row : rows) {
            out.println("  " + rowText(row));
        }
        out.println("  (" + rows.size() + " rows)");
    }

    private static List<String> allFields(String entity) {
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        if (t != null) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof ICollectionProperty)) {
                    names.add(p.getName());
                }
            }
        }
        return new ArrayList<>(names);
    }

    // ---- forms -------------------------------------------------------------------------------

    private FormView current() {
        FormView v = FormView.current();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    /** open FORMID [k=v ...]: pkid= opens an existing row of a bill or base-data form; status=VIEW|EDIT. */
    private void open(List<String> args) {
        String formId = args.get(0);
        Map<String, String> ps = params(args, 1);
        FormMeta meta = FormMeta.get(formId);
        FormShowParameter p;
        String pk = ps.containsKey("pkid") ? ps.get("pkid") : ps.get("pkId");
        if (meta.isList()) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(meta.getEntity());
            p = lp;
        } else if (pk != null && ("bill".equals(meta.getKind()) || "base".equals(meta.getKind()))) {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(value(pk));
            bp.setStatus(OperationStatus.EDIT);
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        for (Map.Entry<String, String> e : ps.entrySet()) {
            if ("status".equals(e.getKey())) {
                p.setStatus(OperationStatus.valueOf(e.getValue().toUpperCase()));
            } else {
                p.setCustomParam(e.getKey(), value(e.getValue()));
            }
        }
        FormView v = FormView.open(p, null);
        if (!v.isCancelled()) {
            printLog();
            show(v);
        }
    }

    /** set FIELD VALUE [ROW]: a user enters a value. */
    private void set(List<String> args) {
        FormView v = current();
        Object val = value(args.get(1));
        if (args.size() > 2) {
            v.getModel().setValue(args.get(0), val, Integer.parseInt(args.get(2)));
        } else {
            v.getModel().setValue(args.get(0), val);
        }
        out.println("  " + args.get(0) + " = " + fmt(args.size() > 2
                ? v.getModel().getValue(args.get(0), Integer.parseInt(args.get(2))) : v.getModel().getValue(args.get(0))));
    }

    /**
     * click KEY [ARG]: a button (or label) click; a toolbar item (KEY, or TOOLBAR ITEM); a tree
     * node (TREE NODEID); a grid or list row (GRID ROW); a tab page (TAB PAGE); a search (SEARCH
     * TEXT); a base-data field's lookup (FIELD [ROW]).
     */
    private void click(List<String> args) {
        FormView v = current();
        String key = args.get(0);
        String arg = args.size() > 1 ? args.get(1) : null;
        Map<String, Object> cm = v.getControlMeta(key);
        Toolbar owner = v.toolbarOf(key);
        if (owner != null) {
            String opKey = cm.get("operation") == null ? null : String.valueOf(cm.get("operation"));
            if (owner.itemClick(key, opKey) && opKey != null) {
                v.invokeOperation(opKey);
            }
            return;
        }
        Control c = v.getControl(key);
        if (c instanceof Toolbar) {
            ((Toolbar) c).itemClick(arg, null);
        } else if (c instanceof TreeView) {
            TreeView t = (TreeView) c;
            kd.bos.entity.tree.TreeNode n = t.findNode(arg);
            t.treeNodeClick(n == null ? null : n.getParentid(), arg);
        } else if (c instanceof BillList) {
            ((BillList) c).listRowClick(Integer.parseInt(arg));
        } else if (c instanceof AbstractGrid) {
            ((AbstractGrid) c).rowClick(Integer.parseInt(arg));
        } else if (c instanceof Tab) {
            ((Tab) c).selectTab(arg);
        } else if (c instanceof Search) {
            ((Search) c).search(arg == null ? "" : String.join(" ", args.subList(1, args.size())));
        } else if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).click(arg == null ? -1 : Integer.parseInt(arg));
        } else if (c.click() && cm != null && cm.get("operation") != null) {
            v.invokeOperation(String.valueOf(cm.get("operation")));
        }
    }

    private void doOperation(String opKey) {
        OperationResult r = current().invokeOperation(opKey);
        out.println("  " + opKey + ": " + (r.isSuccess() ? "success" : "failed")
                + (r.getMessage() == null ? "" : " " + r.getMessage()));
    }

    /** select [KEY] ROW ...: selects rows of a list (the main list of a list form) or an entry grid. */
    private void select(List<String> args) {
        FormView v = current();
        int from = 0;
        Control c;
        if (!args.get(0).matches("-?\\d+")) {
            c = v.getControl(args.get(0));
            from = 1;
        } else if (v instanceof ListView) {
            c = ((ListView) v).getBillList();
        } else {
            c = firstGrid(v);
        }
        int[] rows = args.subList(from, args.size()).stream().mapToInt(Integer::parseInt).toArray();
        ((AbstractGrid) c).selectRows(rows);
        out.println("  " + c.getKey() + " selected " + java.util.Arrays.toString(rows));
    }

    private static Control firstGrid(FormView v) {
        for (Control c : v.getControls().values()) {
            if (c instanceof AbstractGrid) {
                return c;
            }
        }
        throw new IllegalStateException("no grid on " + v.getFormId() + "; name one: select KEY ROW ...");
    }

    private void answer(String result) {
        String r = result.substring(0, 1).toUpperCase() + result.substring(1).toLowerCase();
        current().answerConfirm(MessageBoxResult.valueOf("Ok".equals(r) ? "OK" : r));
    }

    private void close() {
        FormView v = current();
        v.close();
        FormView now = FormView.current();
        if (now != null && now != v) {
            out.println("  back in " + now.getFormId());
        }
    }

    /** Prints a form: its fields, entries, controls' state. */
    private void show(FormView v) {
        out.println("  form " + v.getFormId() + " [" + (v instanceof ListView && !v.getMeta().isList() ? "list" : v.getMeta().getKind()) + "] entity=" + v.getEntityId()
                + " status=" + v.getStatus() + (v.getTitle() == null ? "" : " title=\"" + v.getTitle() + "\""));
        DynamicObject data = v.getModel() == null ? null : v.getModel().getDataEntity();
        if (data != null && !(v instanceof ListView)) {
            printFields(data, "    ");
        }
        for (Map.Entry<String, Control> e : v.getControls().entrySet()) {
            String state = e.getValue().describeState();
            if (state != null && !state.isEmpty()) {
                out.println("    <" + e.getKey() + " " + e.getValue().getClass().getSimpleName() + "> " + state);
            }
        }
    }

    private void printFields(DynamicObject data, String indent) {
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            Object val = data.get(p.getName());
            if (val instanceof DynamicObjectCollection && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) val;
                if (!rows.isEmpty()) {
                    out.println(indent + p.getName() + ": " + rows.size() + " rows");
                    for (int i = 0; i < rows.size(); i++) {
                        out.println(indent + "  " + i + ": " + rowText(rows.get(i)));
                    }
                }
            } else if (val != null && !"".equals(val)) {
                out.println(indent + p.getName() + " = " + fmt(val));
            }
        }
    }

    static String rowText(DynamicObject row) {
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            Object val = row.get(p.getName());
            if (val != null && !"".equals(val)) {
                parts.add(p.getName() + "=" + fmt(val));
            }
        }
        return String.join(", ", parts);
    }

    static String fmt(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            StringBuilder sb = new StringBuilder("#").append(d.getPkValue());
            for (String k : new String[] {"number", "name"}) {
                if (d.getDynamicObjectType().getProperty(k) != null && d.get(k) != null) {
                    sb.append(' ').append(fmt(d.get(k)));
                }
            }
            return sb.toString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> l = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) v) {
                Object base = d.getDynamicObjectType().getProperty("fbasedataid") != null ? d.get("fbasedataid") : d;
                l.add(base instanceof DynamicObject ? fmt(base) : String.valueOf(base));
            }
            return l.toString();
        }
        if (v instanceof ILocaleString) {
            return String.valueOf(((ILocaleString) v).getLocaleValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Map || v instanceof Collection) {
            return JSON.toJSONString(v);
        }
        return String.valueOf(v);
    }

    // ---- operations, services, tasks, messages -----------------------------------------------

    /** op ENTITY OPKEY ID ...: the entity operation on these rows, with its op plug-ins and validators. */
    private void op(List<String> args) throws Exception {
        String entity = args.get(0);
        String opKey = args.get(1);
        List<DynamicObject> rows = new ArrayList<>();
        for (String id : args.subList(2, args.size())) {
            rows.add(BusinessDataServiceHelper.loadSingle(value(id), entity));
        }
        Class<?> helper = Class.forName("kd.bos.servicehelper.operation.OperationServiceHelper");
        Method m = helper.getMethod("executeOperate", String.class, String.class, DynamicObject[].class,
                kd.bos.dataentity.OperateOption.class);
        OperationResult r = (OperationResult) m.invoke(null, opKey, entity, rows.toArray(new DynamicObject[0]),
                kd.bos.dataentity.OperateOption.create());
        out.println("  " + opKey + ": " + r);
    }

    /** A class registered under a name in metadata/KIND/NAME.json ({"class": "..."}), or the name as a class. */
    private static Class<?> registered(String kind, String name) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = cl.getResourceAsStream("metadata/" + kind + "/" + name + ".json")) {
            if (in != null) {
                return Class.forName(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("class"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Class.forName(name);
    }

    /** call SERVICE METHOD ARGS-JSON: a registered micro-service, or a public helper by its class name. */
    private void call(String rest) throws Exception {
        String[] p = rest.split("\\s+", 3);
        Class<?> cls = registered("service", p[0]);
        JSONArray jsonArgs = p.length > 2 ? JSON.parseArray(p[2]) : new JSONArray();
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(p[1]) && m.getParameterCount() == jsonArgs.size()) {
                method = m;
                break;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(cls.getName() + "." + p[1] + " with " + jsonArgs.size() + " arguments");
        }
        Object[] values = new Object[jsonArgs.size()];
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; i < values.length; i++) {
            values[i] = TypeUtils.cast(jsonArgs.get(i), types[i], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        }
        Object target = Modifier.isStatic(method.getModifiers()) ? null : newInstance(cls);
        Object result = method.invoke(target, values);
        out.println("  = " + (result instanceof DynamicObject || result instanceof DynamicObjectCollection ? fmt(result)
                : result instanceof DynamicObject[] ? java.util.Arrays.stream((DynamicObject[]) result).map(Launcher::fmt)
                        .collect(java.util.stream.Collectors.toList()).toString()
                : JSON.toJSONString(result)));
    }

    private static Object newInstance(Class<?> cls) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** task NAME [k=v ...]: a scheduled task's execute(RequestContext, params). */
    private void task(List<String> args) throws Exception {
        Class<?> cls = registered("task", args.get(0));
        Map<String, Object> ps = new LinkedHashMap<>();
        params(args, 1).forEach((k, v) -> ps.put(k, value(v)));
        Object task = newInstance(cls);
        Method m = cls.getMethod("execute", RequestContext.class, Map.class);
        m.invoke(task, RequestContext.get(), ps);
        out.println("  task " + args.get(0) + " done");
    }

    /**
     * message NAME FILE: hands the file's text to a registered message consumer,
     * metadata/message/NAME.json {"class": ..., "method": "onMessage" (default), "entity": ...}.
     * A DynamicObject parameter gets a row of "entity" filled from the file's JSON.
     */
    private void message(List<String> args) throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        JSONObject meta;
        try (InputStream in = cl.getResourceAsStream("metadata/message/" + args.get(0) + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata/message/" + args.get(0) + ".json");
            }
            meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Class<?> cls = Class.forName(meta.getString("class"));
        String methodName = meta.getString("method") == null ? "onMessage" : meta.getString("method");
        String body = Files.readString(path(args.get(1)), StandardCharsets.UTF_8);
        Object consumer = newInstance(cls);
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName)) {
                Object[] values = new Object[m.getParameterCount()];
                Class<?>[] types = m.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    if (i == 0) {
                        values[0] = types[0] == String.class ? body : messageBody(types[0], meta.getString("entity"), body);
                    } else {
                        values[i] = types[i] == String.class ? String.valueOf(System.nanoTime())
                                : types[i] == boolean.class ? Boolean.FALSE : null;
                    }
                }
                Object result = m.invoke(consumer, values);
                out.println("  message " + args.get(0) + " consumed" + (result == null ? "" : ": " + JSON.toJSONString(result)));
                return;
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName);
    }

    private static Object messageBody(Class<?> type, String entity, String body) {
        if (type == DynamicObject.class) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            JSON.parseObject(body).forEach(row::set);
            return row;
        }
        return type == Object.class ? JSON.parse(body) : JSON.parseObject(body, type);
    }
}
