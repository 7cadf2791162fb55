/*
 * Keeps the e-sign application a provider factory was built for, so that subclasses can configure
 * each service they create from it.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * A provider's services for one e-sign application.
 */
public abstract class BaseESignSrvFactory implements ESignSrvFactory {

    private final ESignAppInfo appInfo;

    protected BaseESignSrvFactory(ESignAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public ESignAppInfo getAppInfo() {
        return appInfo;
    }
}
