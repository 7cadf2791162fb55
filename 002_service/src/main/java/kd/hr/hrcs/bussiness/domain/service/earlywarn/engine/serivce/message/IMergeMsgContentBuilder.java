/*
 * Contract for building the merged content of a list of messages, plus a helper that measures
 * content in UTF-8 bytes.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message;

import java.nio.charset.StandardCharsets;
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

    /**
     * 内容的字节长度(UTF-8)，用于控制消息内容不超长
     * @param content 内容
     * @return 字节长度，空内容为0
     */
    default int getBitLength(String content) {
        // Counts bytes, not characters: each Chinese character takes three UTF-8 bytes, so 试用期
        // measures 9. Null and the empty string both give 0.
        return content == null ? 0 : content.getBytes(StandardCharsets.UTF_8).length;
    }
}
