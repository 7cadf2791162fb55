package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message;

import java.util.List;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;

/**
 * 合并消息内容构造器：把正文、结尾和表格拼成消息内容
 */
public interface IMergeMsgContentBuilder {

    /**
     * 构造消息内容
     * @param hrMessageInfoList 消息列表
     */
    void buildContent(List<HRMessageInfo> hrMessageInfoList);
}
