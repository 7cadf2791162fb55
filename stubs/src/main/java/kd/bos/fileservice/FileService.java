// Stand-in for the file service (outside server): files kept in memory by url.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public void put(String url, byte[] content) {
        files.put(url, content);
    }

    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        if (content == null) {
            throw new IllegalStateException(new IOException("no file at " + url));
        }
        return new ByteArrayInputStream(content);
    }
}
