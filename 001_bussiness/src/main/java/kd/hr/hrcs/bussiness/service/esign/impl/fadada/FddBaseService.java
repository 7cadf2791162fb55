package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

/**
 * What every service of the platform shares: its configuration and a client built from it.
 */
public abstract class FddBaseService<T extends FddConfig> {

    /**
     * In a local dev environment the services answer from FddSealMock.
     */
    protected boolean isDevLocalEnv = SealUtil.IS_DEV_LOCAL_ENV;

    /**
     * FddSrvFactory.init sets this right after construction. Every client-building method needs it
     * to be non-null.
     */
    private T config;

    public T getConfig() {
        return config;
    }

    public void setConfig(T config) {
        this.config = config;
    }

    protected OpenApiClient getOpenApiClient() {
        // A new client is built on every call; none is cached.
        return new OpenApiClient(config.getAppId(), config.getAppSecret(), config.getServerUrl());
    }

    /**
     * The client of the application the signing was sent with (the sign flow's signconfig), or
     * this service's own when the flow names none.
     */
    protected OpenApiClient getOpenApiClientByContractNo(String contractNo) {
        // A missing flow, a flow without signconfig, or an application id that finds nothing all
        // fall back to this service's own application.
        DynamicObject signFlow = new SignFlowService().queryOneByNo(contractNo);
        if (signFlow != null && signFlow.getDynamicObject("signconfig") != null) {
            // The lookup by id has no enabled filter, so a signing started under an application
            // disabled since then still gets that application's client.
            ESignAppInfo appInfo = ESignAppCfgUtil.getESignAppInfo(signFlow.getDynamicObject("signconfig").getLong("id"));
            if (appInfo != null) {
                return new OpenApiClient(appInfo.getAppId(), appInfo.getAppSecret(), appInfo.getServerUrl());
            }
        }
        return getOpenApiClient();
    }

    protected String getAccessToken(OpenApiClient openApiClient) {
        return FddServiceHelper.getAccessToken(openApiClient);
    }

    protected String getBusinessId() {
        return config.getBusinessId();
    }
}
