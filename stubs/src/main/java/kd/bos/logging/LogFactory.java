// Stand-in for the host platform (kd.bos): gives loggers that print warnings and errors to stderr
// (info too when the system property host.log=info).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static boolean infoOn() {
            return "info".equalsIgnoreCase(System.getProperty("host.log"));
        }

        private void print(String level, String msg, Throwable t) {
            System.err.println("log " + level + " " + name + ": " + msg);
            if (t != null && infoOn()) t.printStackTrace();
            else if (t != null) System.err.println("    " + t);
        }

        private static String fmt(String f, Object... args) {
            if (f == null || args == null) return f;
            StringBuilder sb = new StringBuilder();
            int a = 0;
            int i = 0;
            while (i < f.length()) {
                if (i + 1 < f.length() && f.charAt(i) == '{' && f.charAt(i + 1) == '}' && a < args.length) {
                    sb.append(args[a++]);
                    i += 2;
                } else {
                    sb.append(f.charAt(i++));
                }
            }
            return sb.toString();
        }

        private static Throwable last(Object... args) {
            return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        }

        public void info(String msg) { if (infoOn()) print("INFO", msg, null); }

        public void info(String format, Object... args) { if (infoOn()) print("INFO", fmt(format, args), last(args)); }

        public void info(String msg, Throwable t) { if (infoOn()) print("INFO", msg, t); }

        public void warn(String msg) { print("WARN", msg, null); }

        public void warn(String format, Object... args) { print("WARN", fmt(format, args), last(args)); }

        public void warn(String msg, Throwable t) { print("WARN", msg, t); }

        public void warn(Throwable t) { print("WARN", String.valueOf(t), t); }

        public void error(String msg) { print("ERROR", msg, null); }

        public void error(String format, Object... args) { print("ERROR", fmt(format, args), last(args)); }

        public void error(String msg, Throwable t) { print("ERROR", msg, t); }

        public void error(Throwable t) { print("ERROR", String.valueOf(t), t); }

        /**
         * Debug messages are dropped in this stub at any setting, unlike the platform's logger,
         * which writes them when its configuration enables the debug level.
         */
        public void debug(String msg) { }

        public void debug(String format, Object... args) { }

        public boolean isInfoEnabled() { return infoOn(); }

        /**
         * A fixed false in this stub, whereas the platform's logger answers from its log
         * configuration.
         */
        public boolean isDebugEnabled() { return false; }
    }
}
