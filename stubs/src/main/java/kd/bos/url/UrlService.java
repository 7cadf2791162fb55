// Stand-in for the host platform (kd.bos): the URL this server is reached at (setting "domain.contextUrl").
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
