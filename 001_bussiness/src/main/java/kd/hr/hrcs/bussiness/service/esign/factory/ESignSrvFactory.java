/*
 * Declares the services a provider factory hands out. Every implementation must supply four
 * getters. The six signing-service getters default to throwing a KDBizException, so a provider
 * overrides only the ones it supports.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;

import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;

/**
 * The services of one e-sign provider, set up for one e-sign application.
 */
public interface ESignSrvFactory {

    CorporateSealQuery getCorporateSealQuery();

    DownLoadSignFile getDownLoadSignFile();

    CallBackEvent getCallBackEvent();

    AcrossCorporateAuth getAcrossCorporateAuth();

    /*
     * The signing services: a provider that offers one overrides its getter; asking a provider
     * for one it does not offer is refused.
     */

    default InitiateSignTask getInitiateSignTask() {
        // For example, calling this on a factory that does not override it throws "the e-sign
        // provider offers no starting a signing".
        throw notOffered("starting a signing");
    }

    default ObtainSignLink getObtainSignLink() {
        throw notOffered("sign links");
    }

    default CorpSignTask getCorpSignTask() {
        throw notOffered("company signing");
    }

    default CancelSignTask getCancelSignTask() {
        throw notOffered("cancelling a signing");
    }

    default QuerySignTask getQuerySignTask() {
        throw notOffered("sign status queries");
    }

    default DisuseSignTask getDisuseSignTask() {
        throw notOffered("abolishing a contract");
    }

    /**
     * Builds the exception rather than throwing it, so each default getter can write "throw
     * notOffered(...)" and still end in a throw, as the compiler requires. The message is the
     * fixed prefix followed by the service phrase.
     */
    static KDBizException notOffered(String service) {
        return new KDBizException("the e-sign provider offers no " + service);
    }
}
