// Stand-in for the host platform (kd.bos): temporary files to download, kept in the file service
// under "tempfile/<n>/<name>".
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    private final AtomicLong seq = new AtomicLong();

    /** Keeps the stream's content and returns the url to download it from. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        // The timeout is ignored here; the file stays in the file service.
        String url = "tempfile/" + seq.incrementAndGet() + "/" + name;
        try {
            FileServiceFactory.getAttachmentFileService().put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** Packs the files at the urls into one zip (each under its own file name); returns the zip's url. */
    public String compress(String name, String[] urls, int timeout) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String url : urls) {
                zip.putNextEntry(new ZipEntry(url.substring(url.lastIndexOf('/') + 1)));
                zip.write(FileServiceFactory.getAttachmentFileService().getInputStream(url).readAllBytes());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsUrl(name, new ByteArrayInputStream(bytes.toByteArray()), timeout);
    }
}
