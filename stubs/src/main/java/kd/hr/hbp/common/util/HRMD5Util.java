// Stand-in for the HR base platform (kd.hr.hbp): MD5 digests.
package kd.hr.hbp.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HRMD5Util {

    /**
     * The MD5 digest of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String getMD5String(String text) {
        try {
            byte[] raw = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : raw) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
