/*
 * Builds the plain-text content of each message in the same way as the HTML builder, but with
 * spaces in place of tags, and writes it with setPlainTextContent under
 * WarningConstants.MESSAGE_PLAIN_MAX_LENGTH. contentLength is reset from the main text for each
 * message, then grows by the ending, the header and each row. Main text over the limit keeps only
 * the main text. Main text plus ending over the limit keeps both without a table. A header over
 * the limit drops the table, and rows past the limit end with "......".
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMergeMsgContentBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;
import kd.hr.hrcs.common.constants.earlywarn.WarningConstants;

/**
 * 合并消息内容构造 纯文本内容
 */
@ExcludeFromJacocoGeneratedReport
public class MergeMsgPlainContentBuilder implements IMergeMsgContentBuilder {

    /**
     * 当前数据内容长度
     */
    private int contentLength = 0;

    @Override
    public void buildContent(List<HRMessageInfo> hrMessageInfoList) {

        for (HRMessageInfo hrMessageInfo : hrMessageInfoList) {
            List<List<MessageTableConfigBo>> messageTableConfigBoList = hrMessageInfo.getMsgTableLists();

            StringBuilder sbContent = new StringBuilder();
            // Two spaces wrap the main text; unlike the HTML content, its newlines are left as
            // they are.
            sbContent.append("  ");
            String main = hrMessageInfo.getMsgMain();
            sbContent.append(main == null ? "" : main);
            sbContent.append("  ");

            contentLength = getBitLength(sbContent.toString());
            if (contentLength > WarningConstants.MESSAGE_PLAIN_MAX_LENGTH) {
                hrMessageInfo.setPlainTextContent(sbContent.toString());
                continue;
            }

            String msgEnd = hrMessageInfo.getMsgEnd();
            // The ending is counted before the table, so the table only gets the room that
            // remains.
            contentLength += getBitLength(msgEnd);
            // Main text plus ending over the limit: the ending follows the main text directly and
            // the table is skipped.
            if (contentLength > WarningConstants.MESSAGE_PLAIN_MAX_LENGTH) {
                sbContent.append(msgEnd);
                hrMessageInfo.setPlainTextContent(sbContent.toString());
                continue;
            }

            // 生成表格内容
            String tableContent;
            if (CollectionUtils.isEmpty(messageTableConfigBoList)) {
                tableContent = "";
            } else {
                tableContent = buildTable(messageTableConfigBoList);

            }
            // buildTable returns "" when the header overflowed. It returns null only for an empty
            // list, which the check above has already routed to "".
            sbContent.append(tableContent);

            sbContent.append("  ");
            sbContent.append(msgEnd == null ? "" : msgEnd);

            hrMessageInfo.setPlainTextContent(sbContent.toString());
        }
    }

    /**
     * 组装表格
     * 输出为：格式 列表中的对象之行，每行就包含其放置的列表
     *
     * @param msgTableLists
     * @return
     */
    public String buildTable(List<List<MessageTableConfigBo>> msgTableLists) {
        if (CollectionUtils.isEmpty(msgTableLists)) {
            return null;
        }
        StringBuilder tablePlainText = new StringBuilder();

        // 表头数据生成
        String tableHead = getTableHead(msgTableLists);
        contentLength += getBitLength(tableHead);
        if (contentLength > WarningConstants.MESSAGE_PLAIN_MAX_LENGTH) {
            return "";
        }
        tablePlainText.append(tableHead);
        // 表格数据生成
        String tableBody = getTableBody(msgTableLists);

        tablePlainText.append(tableBody);

        return tablePlainText.toString();
    }

    /**
     * 构建表头的纯文本,表头所有的配置都是同一列表
     *
     * @param msgTableLists
     * @return
     */
    private String getTableHead(List<List<MessageTableConfigBo>> msgTableLists) {
        if (CollectionUtils.isEmpty(msgTableLists)) {
            return "";
        }
        // 表头全部取第一行的配置信息
        StringBuilder tableHead = new StringBuilder();

        // Titles come only from the first row, each padded by one space on either side, with no
        // other separator between columns.
        List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(0);
        if (CollectionUtils.isEmpty(messageTableConfigBos)) {
            return "";
        }
        for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
            tableHead.append(" ");
            String columnTitle = messageTableConfigBo.getLineTitle();
            tableHead.append(StringUtils.isBlank(columnTitle) ? "" : columnTitle);
            tableHead.append(" ");
        }
        return tableHead.toString();

    }

    /**
     * 构建表格的纯文本
     *
     * @param msgTableLists
     * @return
     */
    private String getTableBody(List<List<MessageTableConfigBo>> msgTableLists) {

        StringBuilder tableBody = new StringBuilder();

        // 与消息标题、正文、附录等一起判断是否超过数据大小
        StringBuilder bodyRow = new StringBuilder();
        // Each row starts with a space and each cell is wrapped in spaces, with no line break
        // between rows, so the whole body forms one continuous line.
        for (int rowNum = 0; rowNum < msgTableLists.size(); rowNum++) {
            // 在未超出默认数据大小的情况下，添加表格内容
            List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(rowNum);
            int rowStart = bodyRow.length();

            bodyRow.append(" ");
            for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {

                String fieldValue = messageTableConfigBo.getFieldValue();
                fieldValue = fieldValue == null ? "" : fieldValue;
                bodyRow.append(" ").append(fieldValue).append(" ");
            }

            // Only the row just appended is measured, so each row is counted once.
            contentLength += getBitLength(bodyRow.substring(rowStart));
            // 超出默认数据大小的情况下，丢弃多余表格数据
            if (contentLength > WarningConstants.MESSAGE_PLAIN_MAX_LENGTH && rowNum < msgTableLists.size() - 1) {
                // 用省略号表示后续数据
                bodyRow.append("......");
                // The check above stops only when a later row remains, so an overflow on the last
                // row simply keeps that row. Otherwise, the overflowing row stays and "......"
                // follows it.
                break;
            }
        }
        tableBody.append(bodyRow);

        return tableBody.toString();
    }

}
