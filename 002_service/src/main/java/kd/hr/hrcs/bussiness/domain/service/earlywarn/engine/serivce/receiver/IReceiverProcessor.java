package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.receiver;

import java.util.List;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.WarnReceiverParamBo;

/**
 * 接收人解析：按接收人类型解析出用户id
 */
public interface IReceiverProcessor {

    /**
     * 解析接收用户
     * @param warnReceiverParamBo 接收人解析参数
     * @return 用户id集合
     */
    List<Long> parseUsers(WarnReceiverParamBo warnReceiverParamBo);
}
