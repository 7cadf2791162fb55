/*
 * Stores six strings describing a public number: name, number, id, app id, API URL and access URL.
 * They are set once in the constructor and only getters exist, so an instance cannot be changed
 * after creation.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class YzjPublicNumInfo {

    private String pubName;
    private String pubNumber;
    private String pubId;
    private String pubAppId;
    private String pubApiUrl;
    private String pubAccessUrl;

    /**
     * All six parameters are Strings, so the compiler cannot catch swapped arguments; keep the
     * order name, number, id, app id, API URL, access URL.
     */
    public YzjPublicNumInfo(String pubName, String pubNumber, String pubId, String pubAppId, String pubApiUrl, String pubAccessUrl) {
        this.pubName = pubName;
        this.pubNumber=pubNumber;
        this.pubId=pubId;
        this.pubAppId = pubAppId;
        this.pubApiUrl = pubApiUrl;
        this.pubAccessUrl = pubAccessUrl;
    }

    public String getPubApiUrl() {
        return pubApiUrl;
    }

    public String getPubAccessUrl() {
        return pubAccessUrl;
    }

    public String getPubName() {
        return pubName;
    }
    public String getPubNumber() { return pubNumber; }
    public String getPubAppId() {
        return pubAppId;
    }
    public String getPubId() { return pubId; }
}
