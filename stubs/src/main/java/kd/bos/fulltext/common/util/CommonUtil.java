// Stand-in for the host platform (kd.bos): full-text module helpers.
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtil {

    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
