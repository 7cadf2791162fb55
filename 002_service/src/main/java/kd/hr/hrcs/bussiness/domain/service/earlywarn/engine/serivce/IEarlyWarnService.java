package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.WarnExecuteParamBo;

/**
 * 预警执行服务
 */
public interface IEarlyWarnService {

    /**
     * 执行预警
     * @param warnExecuteParamBo 预警执行参数
     */
    void execute(WarnExecuteParamBo warnExecuteParamBo);
}
