// Stand-in for the host platform (kd.bos): the in-process H2 database behind DB (MSSQLServer mode, so
// the given SQL runs as written). Its tables come from every db/schema-host.sql and db/schema.sql on
// the class path (the host's own tables in stubs, a part's t_hrcs_* tables in that part).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

public final class H2 {
    public static final String URL = "jdbc:h2:mem:host;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    private static final String[] SCHEMAS = {"db/schema-host.sql", "db/schema.sql"};
    private static Connection connection;

    private H2() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null) cl = H2.class.getClassLoader();
                for (String name : SCHEMAS) {
                    Enumeration<URL> urls = cl.getResources(name);
                    while (urls.hasMoreElements()) {
                        URL u = urls.nextElement();
                        try (InputStream in = u.openStream()) {
                            runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("cannot open the H2 database: " + e.getMessage(), e);
        }
    }

    /** Runs statements separated by ';' at line ends (the launcher's "sql FILE"). */
    public static synchronized int runScript(String script) {
        int n = 0;
        StringBuilder cur = new StringBuilder();
        for (String line : script.split("\\R")) {
            String t = line.trim();
            if (t.startsWith("--") || t.isEmpty()) continue;
            cur.append(line).append('\n');
            if (t.endsWith(";")) {
                exec(cur.toString().trim());
                cur.setLength(0);
                n++;
            }
        }
        if (cur.toString().trim().length() > 0) {
            exec(cur.toString().trim());
            n++;
        }
        return n;
    }

    private static void exec(String sql) {
        if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1);
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }
}
