// Stand-in for the host platform (kd.bos): URL helpers behind a reverse proxy.
package kd.bos.util;

public class RevProxyUtil {

    public static String addSlash(String url) {
        return url == null || url.endsWith("/") ? url : url + "/";
    }
}
