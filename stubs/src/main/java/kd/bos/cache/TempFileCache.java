// Stand-in for the host platform (kd.bos): temporary files to download, kept in the file service
// under "tempfile/<n>/<name>".
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    private final AtomicLong seq = new AtomicLong();

    /** Keeps the stream's content and returns the url to download it from. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + seq.incrementAndGet() + "/" + name;
        try {
            FileServiceFactory.getAttachmentFileService().put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }
}
