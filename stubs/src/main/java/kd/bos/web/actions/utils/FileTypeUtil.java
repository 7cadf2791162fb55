// Stand-in for the host platform (kd.bos): the real type of a file by its first bytes.
package kd.bos.web.actions.utils;

import java.io.BufferedInputStream;
import java.io.IOException;

public class FileTypeUtil {

    /**
     * The name with the extension of the content's real type (png, jpg, gif, pdf); the given name
     * when the type is not known.
     */
    public static String getFileRealName(String fileName, BufferedInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.mark(8);
        int n = in.read(head);
        in.reset();
        String ext = null;
        if (n >= 4 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            ext = "png";
        } else if (n >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
            ext = "jpg";
        } else if (n >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
            ext = "gif";
        } else if (n >= 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F') {
            ext = "pdf";
        }
        if (ext == null) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        return (dot < 0 ? fileName : fileName.substring(0, dot)) + "." + ext;
    }
}
