/*
 * Builds the HTML content of each message from its main text, an optional table and its ending,
 * keeping an estimated size under WarningConstants.MESSAGE_HTML_MAX_LENGTH. The running size is
 * kept in contentLength. It is reset from the main text for each message, then grows by the
 * ending, the table header and each body row in turn. Once the limit is passed, later parts are
 * dropped. If the main text alone is too long, only it is kept. If main text plus ending is too
 * long, both are kept with no table. If the header is too long, the table is dropped. Otherwise,
 * the rows past the limit give way to one row of "......" cells.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import java.util.List;

import com.google.common.html.HtmlEscapers;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMergeMsgContentBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;
import kd.hr.hrcs.common.constants.earlywarn.WarningConstants;

/**
 * 合并消息内容构造 Html 内容
 */
@ExcludeFromJacocoGeneratedReport
public class MergeMsgHtmlContentBuilder implements IMergeMsgContentBuilder {

    /**
     * 当前数据内容长度
     */
    private int contentLength = 0;

    /**
     * Pixel width for the table style. It only grows from header titles and is never reset, so it
     * carries over between messages built by the same instance.
     */
    private int tableWidth = 0;

    @Override
    public void buildContent(List<HRMessageInfo> hrMessageInfoList) {
        for (HRMessageInfo hrMessageInfo : hrMessageInfoList) {
            List<List<MessageTableConfigBo>> messageTableConfigBoList = hrMessageInfo.getMsgTableLists();

            StringBuilder sbContent = new StringBuilder();
            // 首行额外添加两个换行
            sbContent.append("<br><br>");
            // Newlines in the main text become <br> tags so that they show as line breaks in HTML.
            String main = hrMessageInfo.getMsgMain();
            if (StringUtils.isNotEmpty(main)) {
                main = main.replaceAll("\n", "<br>");
            }
            sbContent.append(main == null ? "" : main);
            sbContent.append("<br>"); // 换行

            // The size check starts fresh for each message, from the leading breaks plus the main
            // text.
            contentLength = getBitLength(sbContent.toString());
            // Main text already over the limit: the content stops here, with no ending and no
            // table.
            if (contentLength > WarningConstants.MESSAGE_HTML_MAX_LENGTH) {
                hrMessageInfo.setContent(sbContent.toString());
                continue;
            }

            String msgEnd = hrMessageInfo.getMsgEnd();
            if (StringUtils.isNotEmpty(msgEnd)) {
                msgEnd = msgEnd.replaceAll("\n", "<br>");
            }
            // The ending is counted before the table, so table rows only get the room left after
            // the main text and the ending.
            contentLength += getBitLength(msgEnd);
            // Main text plus ending over the limit: the ending follows the main text directly and
            // the table is skipped.
            if (contentLength > WarningConstants.MESSAGE_HTML_MAX_LENGTH) {
                sbContent.append(msgEnd);
                hrMessageInfo.setContent(sbContent.toString());
                continue;
            }

            // 生成表格内容
            String tableContent;
            if (CollectionUtils.isEmpty(messageTableConfigBoList)) {
                tableContent = "";
            } else {
                tableContent = buildTableHtml(messageTableConfigBoList);

            }
            // The table, a break and then the ending close the content; buildTableHtml gives an
            // empty string when the header does not fit.
            sbContent.append(tableContent);
            sbContent.append("<br>"); // 换行
            sbContent.append(msgEnd == null ? "" : msgEnd);
            hrMessageInfo.setContent(sbContent.toString());
        }
    }

    /**
     * 组装表格
     * 输出为：格式 列表中的对象之行，每行就包含其放置的列表
     *
     * @param msgTableLists
     * @return
     */
    public String buildTableHtml(List<List<MessageTableConfigBo>> msgTableLists) {
        if (CollectionUtils.isEmpty(msgTableLists)) {
            return "";
        }
        StringBuilder tableHtml = new StringBuilder();

        // 表头数据生成
        String tableHeadHtml = getTableHeadHtml(msgTableLists);
        // getTableHeadHtml also updates tableWidth, which the style below clamps to 200–3000 px.
        // For example, a computed width of 120 becomes 200 and one of 4000 becomes 3000.
        contentLength += getBitLength(tableHeadHtml);
        // 如果表头就超出默认数据大小，丢弃整个表格数据
        if (contentLength > WarningConstants.MESSAGE_HTML_MAX_LENGTH) {
            return "";
        }

        // 表格设置边框样式，表格内容居中
        tableHtml.append("<table border=\"1\" style=\"width: ")
            .append(Math.max(Math.min(3000, tableWidth), 200))
            .append("px;border: 1px solid #cccccc;\" align=\"center\">");
        // 处理表头
        tableHtml.append(tableHeadHtml);
        // 处理表格数据
        String tableBodyHtml = getTableBodyHtml(msgTableLists);
        tableHtml.append(tableBodyHtml);

        tableHtml.append("</table>");

        return tableHtml.toString();
    }

    /**
     * 构建表头的html
     *
     * @param msgTableLists
     * @return
     */
    private String getTableHeadHtml(List<List<MessageTableConfigBo>> msgTableLists) {
        if (CollectionUtils.isEmpty(msgTableLists)) {
            return "";
        }
        // 表头全部取第一行的配置信息
        StringBuilder tableHeadHtml = new StringBuilder();

        // Headings come only from the first row's configs; body rows are written in their own
        // config order under them.
        List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(0);
        if (CollectionUtils.isEmpty(messageTableConfigBos)) {
            return "";
        }

        tableHeadHtml.append("<thead><tr>");

        int maxColWidth = 0;
        for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {

            tableHeadHtml.append("<th>");
            String columnTitle = messageTableConfigBo.getLineTitle();
            tableHeadHtml.append(StringUtils.isBlank(columnTitle) ? "" : columnTitle);
            tableHeadHtml.append("</th>");
            // The longest title's getBitLength value sets the width, and blank titles are measured
            // too.
            maxColWidth = Math.max(maxColWidth, getBitLength(columnTitle));
        }
        tableHeadHtml.append("</tr></thead>");

        // Example: a longest title of 8 across 5 columns gives 8*5*10 = 400 px. tableWidth keeps
        // the larger of this and its earlier value.
        int totalWidth = maxColWidth * messageTableConfigBos.size() * 10;
        tableWidth = Math.max(tableWidth, totalWidth);
        return tableHeadHtml.toString();

    }

    /**
     * 构建表格的html
     *
     * @param msgTableLists
     * @return
     */
    private String getTableBodyHtml(List<List<MessageTableConfigBo>> msgTableLists) {

        if (CollectionUtils.isEmpty(msgTableLists)) {
            return "";
        }
        StringBuilder tableBodyHtml = new StringBuilder();
        tableBodyHtml.append("<tbody>");

        // 与消息标题、正文、附录等一起判断是否超过数据大小
        StringBuilder bodyRow = new StringBuilder();
        for (int rowNum = 0; rowNum < msgTableLists.size(); rowNum++) {
            // 在未超出默认数据大小的情况下，添加表格内容
            List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(rowNum);

            int rowStart = bodyRow.length();
            bodyRow.append("<tr>");
            for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {

                String fieldValue = messageTableConfigBo.getFieldValue();
                // Cell values are HTML-escaped, while header titles are written as they are.
                fieldValue = fieldValue == null ? "" : HtmlEscapers.htmlEscaper().escape(fieldValue);
                bodyRow.append("<td>").append(fieldValue).append("</td>");
            }
            bodyRow.append("</tr>");

            // Only the row just added is counted, so each row adds its own size once.
            contentLength += getBitLength(bodyRow.substring(rowStart));

            // 超出默认数据大小的情况下，丢弃多余表格数据
            if (contentLength > WarningConstants.MESSAGE_HTML_MAX_LENGTH && rowNum < msgTableLists.size() - 1) {
                // 用一行表格表示后续省略号
                bodyRow.append("<tr>");
                // The check above stops only when a later row remains, so an overflow on the last
                // row just keeps that row. Otherwise, the overflowing row stays and is followed by
                // one marker row with a "......" cell per column. For example, with 10 rows and
                // the limit passed at index 3, rows 0–3 plus the marker are written.
                for (int i = 0; i < messageTableConfigBos.size(); i++) {
                    bodyRow.append("<td>").append("......").append("</td>");
                }
                bodyRow.append("</tr>");
                break;
            }
        }
        tableBodyHtml.append(bodyRow);

        tableBodyHtml.append("</tbody>");
        return tableBodyHtml.toString();
    }

}
