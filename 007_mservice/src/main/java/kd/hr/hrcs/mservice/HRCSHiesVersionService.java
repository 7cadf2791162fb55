/*
 * Tells callers whether to use the old or the new version by checking for switch registry rows of
 * one entity. No rows builds a response with false, logged as the new version. Rows found build a
 * response with true, logged as the old version.
 */
package kd.hr.hrcs.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.hies.HRHiesVersionResp;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hrcs.mservice.api.IHRCSHiesVersionService;

import org.apache.commons.lang3.ArrayUtils;

public class HRCSHiesVersionService implements IHRCSHiesVersionService {
    private static final Log LOGGER = LogFactory.getLog(HRCSHiesVersionService.class);

    @Override
    public HRHiesVersionResp getVersion() {
        try {
            HRBaseServiceHelper switchRegistryService = new HRBaseServiceHelper("hies_switchregistry");
            DynamicObject[] switchRegistryDyns =
                    switchRegistryService.queryOriginalArray("optype,oldop,newop,permitem,enablestatus",
                            new QFilter[] {
                                    HRQFilterHelper.buildEql("entity", "2XBQMQE=8S16")});
            if (ArrayUtils.isEmpty(switchRegistryDyns)) {
                LOGGER.info("HRCSHiesVersionService open new version");
                return new HRHiesVersionResp(false);
            }
            LOGGER.info("HRCSHiesVersionService open old version");
            return new HRHiesVersionResp(true);
        } catch (Exception ex) {
            LOGGER.warn("HRCSHiesVersionService query fail, errmsg={}", ex.getMessage(), ex);
            return new HRHiesVersionResp(true);
        }
    }
}
