// Stand-in for the file service (outside server): files kept in memory by url.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public void put(String url, byte[] content) {
        files.put(url, content);
    }

    /** Stores the item's content under its path and answers the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            files.put(item.getPath(), out.toByteArray());
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return files.containsKey(url);
    }

    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        if (content == null) {
            throw new IllegalStateException(new IOException("no file at " + url));
        }
        return new ByteArrayInputStream(content);
    }
}
