/*
 * Request body for SignTaskClient.getOwnerDownloadUrl, with the access token inherited from
 * BaseReq. It names who owns the task, which task, and the fileType and id sent with them.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;
import kd.hr.hrcs.esign3rd.fadada.bean.common.OpenId;

/**
 * Asks for the download link of one file of a sign task, for its owner.
 */
public class GetOwnerDownloadUrlReq extends BaseReq {

    /**
     * An OpenId rather than a plain string, so the owner takes whatever structure OpenId defines.
     */
    private OpenId ownerId;
    private String signTaskId;
    private String fileType;
    private String id;

    public OpenId getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(OpenId ownerId) {
        this.ownerId = ownerId;
    }

    public String getSignTaskId() {
        return signTaskId;
    }

    public void setSignTaskId(String signTaskId) {
        this.signTaskId = signTaskId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
