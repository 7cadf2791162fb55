/*
 * Data part of SignTaskClient.getOwnerDownloadUrl: a single downloadUrl string for the file asked
 * for.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * The download link of a file.
 */
public class OwnerDownloadUrlRes {

    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

}
