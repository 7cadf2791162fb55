// Stand-in for the host platform (kd.bos): file paths in the file service.
package kd.bos.util;

public class FileNameUtils {

    /**
     * "/tenant/account/app/yyyyMM/dir/fileName".
     */
    public static String getExportFileName(String tenantId, String accountId, String appId, String dir, String fileName) {
        String month = new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date());
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + month + "/" + dir + "/" + fileName;
    }
}
