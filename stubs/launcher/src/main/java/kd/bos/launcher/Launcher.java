// Stand-in for the host platform (kd.bos): the program's start, a typed-command shell that does the host's part.
package kd.bos.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        // the session ends with its commands, also while a stand-in server (e.g. the e-sign provider) listens
        System.exit(0);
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
                out.println("  ! " + c.getClass().getSimpleName() + ": " + c.getMessage() + where(c));
            }
            printLog();
        }
    }

    /** Where in the project's code (kd.hr.hrcs) the error came from, if it did. */
    private static String where(Throwable t) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("kd.hr.hrcs.")) {
                return " (at " + e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber() + ")";
            }
        }
        return "";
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
            case "upload":
                upload(args.get(0), path(args.get(1)));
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
            case "event":
                event(rest);
                break;
            case "close":
                close();
                break;
            case "in":
                in(args);
                break;
            case "newrow":
                out.println("  " + args.get(0) + " row " + current().getModel().createNewEntryRow(args.get(0)));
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

    /** k=v pairs: v as text; k:=v gives a typed value (JSON number, boolean, array, object). */
    private static Map<String, Object> params(List<String> args, int from) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = from; i < args.size(); i++) {
            String a = args.get(i);
            int eq = a.indexOf('=');
            if (eq > 1 && a.charAt(eq - 1) == ':') {
                Object v = value(a.substring(eq + 1));
                // {"$idOf": entity, "number": n} stands for the id of that entity's row numbered n
                if (v instanceof com.alibaba.fastjson.JSONObject && ((com.alibaba.fastjson.JSONObject) v).containsKey("$idOf")) {
                    v = kd.bos.host.Loader.idOf((com.alibaba.fastjson.JSONObject) v);
                }
                m.put(a.substring(0, eq - 1), v);
            } else if (eq > 0) {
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
     * the referred row's id, an entry a list of row objects (kd.bos.host.Loader).
     */
    private void load(Path file) throws IOException {
        int n = Host.load(Files.readString(file, StandardCharsets.UTF_8));
        out.println("  " + n + " rows");
    }

    /** A local file into the file service at the url, as a user's upload puts it there. */
    private void upload(String url, Path file) throws IOException {
        byte[] content = Files.readAllBytes(file);
        kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().put(url, content);
        out.println("  " + content.length + " bytes at " + url);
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

    /** The form embedded in a container of the top form that `in KEY` turned to, while it is open. */
    private FormView inside;

    /** in KEY: the next commands work in the form shown inside container KEY of the current form; `in` alone goes back. */
    private void in(List<String> args) {
        if (args.isEmpty()) {
            inside = null;
            out.println("  back in " + current().getFormId());
            return;
        }
        FormView v = current().embedded(args.get(0));
        if (v == null) {
            throw new IllegalStateException("no form is shown in " + args.get(0));
        }
        inside = v;
        out.println("  in " + v.getFormId());
    }

    private FormView current() {
        if (inside != null && !inside.isClosed() && inside.getParentView() == FormView.current()) {
            return inside;
        }
        inside = null;
        FormView v = FormView.current();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    /** open FORMID [k=v ...]: pkid=ID opens an existing row of a bill or base-data form; status=VIEW|EDIT. */
    private void open(List<String> args) {
        Map<String, Object> ps = params(args, 1);
        Object pk = ps.remove("pkid");
        if (pk != null) {
            ps.put("pkId", value(String.valueOf(pk)));
        }
        // child=true opens the form from the current one (the current form is its parent view)
        FormView parent = ps.remove("child") != null ? current() : null;
        // a value "$current" stands for the page id of the form open now (e.g. mainPageId=$current)
        ps.replaceAll((k, val) -> "$current".equals(val) ? current().getPageId() : val);
        FormView v = FormView.open(args.get(0), ps, parent);
        if (!v.isCancelled()) {
            printLog();
            show(v);
        }
    }

    /** set FIELD VALUE [ROW]: a user enters a value (in an entry row after a click on that row of its grid). */
    private void set(List<String> args) {
        FormView v = current();
        Object val = value(args.get(1));
        if (args.size() > 2) {
            IDataEntityProperty p = v.getModel().getProperty(args.get(0));
            String entry = p == null || p.getParent() == null ? null : p.getParent().getName();
            if (entry != null && !entry.equals(v.getEntityId()) && v.getControl(entry) instanceof kd.bos.form.control.AbstractGrid) {
                ((kd.bos.form.control.AbstractGrid) v.getControl(entry)).rowClick(Integer.parseInt(args.get(2)));
            }
            v.getModel().setValue(args.get(0), val, Integer.parseInt(args.get(2)));
        } else {
            v.getModel().setValue(args.get(0), val);
        }
        out.println("  " + args.get(0) + " = " + fmt(args.size() > 2
                ? v.getModel().getValue(args.get(0), Integer.parseInt(args.get(2))) : v.getModel().getValue(args.get(0))));
    }

    /** click KEY [ARG]: see FormView.click. */
    private void click(List<String> args) {
        current().click(args.get(0), args.size() > 1 ? String.join(" ", args.subList(1, args.size())) : null);
    }

    private void doOperation(String opKey) {
        OperationResult r = current().invokeOperation(opKey);
        out.println("  " + opKey + ": " + (r.isSuccess() ? "success" : "failed")
                + (r.getMessage() == null ? "" : " " + r.getMessage()));
    }

    /** select [KEY] ROW ...: selects rows of the main list (list form) or of a grid. */
    private void select(List<String> args) {
        boolean named = !args.get(0).matches("-?\\d+");
        int[] rows = args.subList(named ? 1 : 0, args.size()).stream().mapToInt(Integer::parseInt).toArray();
        Control c = current().select(named ? args.get(0) : null, rows);
        out.println("  " + c.getKey() + " selected " + java.util.Arrays.toString(rows));
    }

    /** event KEY NAME [ARGS]: the custom control KEY raises NAME with ARGS (the rest of the line, e.g. JSON). */
    private void event(String rest) {
        String[] p = rest.split("\\s+", 3);
        current().customEvent(p[0], p[1], p.length > 2 ? p[2] : "");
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
    private void op(List<String> args) {
        // NAME=VALUE arguments are the operation's option variables, the rest the ids
        Map<String, String> options = new java.util.LinkedHashMap<>();
        List<String> idArgs = new ArrayList<>();
        for (String a : args.subList(2, args.size())) {
            int eq = a.indexOf('=');
            if (eq > 0) {
                options.put(a.substring(0, eq), a.substring(eq + 1));
            } else {
                idArgs.add(a);
            }
        }
        Object[] ids = idArgs.stream().map(Launcher::value).toArray();
        OperationResult r = Host.op(args.get(0), args.get(1), ids, options.isEmpty() ? null : options);
        out.println("  " + args.get(1) + ": " + r);
    }

    /** call SERVICE METHOD ARGS-JSON: a registered micro-service, or a public helper by its class name. */
    private void call(String rest) {
        String[] p = rest.split("\\s+", 3);
        Object result = Host.call(p[0], p[1], p.length > 2 ? p[2] : "[]");
        StringBuilder shown = new StringBuilder(result instanceof DynamicObject || result instanceof DynamicObjectCollection
                || result instanceof DynamicObject[] ? Host.format(result) : JSON.toJSONString(result));
        // a filter's own condition, then its nested and/or parts
        if (result instanceof QFilter) {
            for (QFilter.QFilterNest n : ((QFilter) result).getNests(false)) {
                shown.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
            }
        }
        out.println("  = " + shown);
    }

    /** task NAME [k=v ...]: a scheduled task's execute(RequestContext, params). */
    private void task(List<String> args) {
        kd.bos.schedule.executor.AbstractTask t = Host.task(args.get(0), params(args, 1));
        out.println("  task " + args.get(0) + " done");
        if (t != null && t.reportedCustomData() != null && !t.reportedCustomData().isEmpty()) {
            out.println("  reported " + JSON.toJSONString(t.reportedCustomData()));
            for (Object v : t.reportedCustomData().values()) {
                if (v instanceof String && ((String) v).endsWith(".xlsx")
                        && kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().exists((String) v)) {
                    printWorkbook((String) v);
                }
            }
        }
    }

    /** Prints a .xlsx file of the file service sheet by sheet, a row a line (cells joined by " | "). */
    private void printWorkbook(String url) {
        try (java.io.InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(url);
             org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            org.apache.poi.ss.usermodel.DataFormatter fmt = new org.apache.poi.ss.usermodel.DataFormatter();
            for (org.apache.poi.ss.usermodel.Sheet sheet : wb) {
                out.println("  sheet " + sheet.getSheetName());
                for (org.apache.poi.ss.usermodel.Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        org.apache.poi.ss.usermodel.Cell cell = row.getCell(c);
                        cells.add(cell == null ? "" : fmt.formatCellValue(cell).replace("\n", " "));
                    }
                    out.println("    " + (row.getRowNum() + 1) + (row.getZeroHeight() ? " (hidden)" : "") + ": " + String.join(" | ", cells));
                }
            }
        } catch (IOException e) {
            out.println("  ! cannot read " + url + ": " + e.getMessage());
        }
    }

    /** message NAME FILE: hands the file's JSON to a registered message consumer. */
    private void message(List<String> args) throws IOException {
        Object result = Host.message(args.get(0), Files.readString(path(args.get(1)), StandardCharsets.UTF_8));
        out.println("  message " + args.get(0) + " consumed" + (result == null ? "" : ": " + JSON.toJSONString(result)));
    }
}
