package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;

/**
 * Handles the callbacks of an e-sign platform; bizContent is the event's JSON body.
 */
public interface CallBackEvent {

    /**
     * A seal was created; the answer is the acknowledgement body for the platform.
     */
    String sealCreate(String bizContent);

    /**
     * A seal's verification ended.
     */
    String sealVerify(String bizContent, CallBackEventType callBackEventType);

    /**
     * A corporate authorised the application.
     */
    void corporateAuth(String bizContent);

    /**
     * Signing events of a sign task: a signer signed, the signing failed or was rejected, or the
     * whole task finished.
     */
    void signTaskSigned(String bizContent);

    void signTaskSignFailed(String bizContent);

    void signTaskSignRejected(String bizContent);

    void signTaskSignFinished(String bizContent);

    /**
     * A user authorised a seal for signing without verification.
     */
    void sealAuthorizeFreeSign(String bizContent);

    /**
     * The task was cancelled or abolished at the platform.
     */
    void cancelTask(String bizContent);

    void abolishTask(String bizContent);
}
