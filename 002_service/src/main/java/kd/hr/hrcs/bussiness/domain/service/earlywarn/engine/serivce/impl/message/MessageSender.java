/*
 * Turns the HR messages stored on an early-warning context into platform MessageInfo objects and
 * sends them in one batch through the message center. The public sendMessage substitutes a
 * one-entry list addressed to the current user when the context has no messages, then delegates to
 * the private overload. That overload drops incomplete entries, fills type, source, tag, sender,
 * channel and jump URLs, and returns the batch-send result map. getEmailMessageAttachment
 * separately reads the warn scheme's attachment files into byte arrays paired with file names.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;

@ExcludeFromJacocoGeneratedReport
public class MessageSender {
    private MessageSender() {

    }

    private static volatile MessageSender service = null;

    /**
     * Same double-checked locking singleton as the processor, with the volatile field making the
     * new instance visible to threads outside the lock.
     */
    public static MessageSender getInstance() {
        if (service == null) {
            synchronized (MessageSender.class) {
                if (service == null) {
                    service = new MessageSender();
                }
            }
        }
        return service;
    }

    /**
     * When the list is null or empty, a fixed title and content are sent with the current request
     * user as the only receiver.
     */
    public Map<String, Object> sendMessage(EarlyWarnContext context) {
        List<HRMessageInfo> hrMessageInfos = context.getHrMessageInfoList();
        if (CollectionUtils.isEmpty(hrMessageInfos)) {
            // 给自己发一条信息
            hrMessageInfos = Lists.newArrayListWithCapacity(1);
            HRMessageInfo hrMessageInfo = new HRMessageInfo();
            hrMessageInfo.setTitle("glctest");
            hrMessageInfo.setContent("glctest");
            List<Long> receiverUserIds = Lists.newArrayListWithCapacity(10);
            receiverUserIds.add(RequestContext.get().getCurrUserId());
            hrMessageInfo.setReceiverUserIds(receiverUserIds);
            hrMessageInfos.add(hrMessageInfo);

        }
        return sendMessage(hrMessageInfos);
    }

    /**
     * Returns null only for an empty input list; otherwise the batch call's result is returned,
     * even when every entry was skipped.
     */
    private Map<String, Object> sendMessage(List<HRMessageInfo> hrMessageInfos) {
        if (CollectionUtils.isEmpty(hrMessageInfos)) {
            return null;
        }

        List<MessageInfo> messageInfos = Lists.newArrayListWithCapacity(hrMessageInfos.size());
        MessageInfo messageInfo;
        // Sender id and message tag are computed once and shared by every message in the batch.
        Long currUserId = RequestContext.get().getCurrUserId();
        LocaleString messageTag = new LocaleString(ResManager.loadKDString("预警消息通知","MessageAction_10", "hrmp-hrcs-warn-business"));
        for (HRMessageInfo hrMessageInfo : hrMessageInfos) {
            // An entry missing receivers, title, content or channel is skipped silently rather
            // than failing the batch.
            if ( CollectionUtils.isEmpty(hrMessageInfo.getReceiverUserIds())
               ||  StringUtils.isBlank(hrMessageInfo.getTitle())
               ||  StringUtils.isBlank(hrMessageInfo.getContent())
               ||  StringUtils.isBlank(hrMessageInfo.getChannel())
            ) {
                continue;
            }
            // Content is the title in square brackets, a line separator, then the content; a
            // message titled Leave with content Due reads [Leave], then Due on the next line.
            messageInfo = new MessageInfo();
            // 消息标题
            messageInfo.setMessageTitle(new LocaleString(hrMessageInfo.getTitle()));
            // 消息内容
            messageInfo.setMessageContent(new LocaleString("["+hrMessageInfo.getTitle() + "]" + System.lineSeparator() + (StringUtils.isNotBlank(hrMessageInfo.getContent()) ? hrMessageInfo.getContent() : hrMessageInfo.getPlainTextContent())));
            // 消息接受人
            messageInfo.setUserIds(hrMessageInfo.getReceiverUserIds());
            if (!HRMapUtils.isEmpty(hrMessageInfo.getCustomReceivers())) {
                // Custom receivers go into a new HashMap used as the message params, set only when
                // the map is non-empty.
                messageInfo.setParams(new HashMap<>(hrMessageInfo.getCustomReceivers()));
            }
            // 消息类型
            messageInfo.setType("warning");
            // 消息来源
            messageInfo.setSource("hrcs");
            // 消息主题
            messageInfo.setMessageTag(messageTag);
            // 消息发送人
            messageInfo.setSenderId(currUserId);
            // 发送方式
            if ("msgcenter".equalsIgnoreCase(hrMessageInfo.getChannel())) {
                // The channel "msgcenter" in any letter case maps to the message center channel
                // number; any other channel value is passed through unchanged.
                messageInfo.setNotifyType(MessageChannels.MC.getNumber());
            } else {
                messageInfo.setNotifyType(hrMessageInfo.getChannel());
            }
            // 设置PC端跳转地址
            if (StringUtils.isNotBlank(hrMessageInfo.getContentUrl())) {
                // PC and mobile jump URLs are set only when non-blank, so blank values leave the
                // MessageInfo fields at their defaults.
                messageInfo.setContentUrl(hrMessageInfo.getContentUrl());
            }
            // 设置mob端跳转地址
            if (StringUtils.isNotBlank(hrMessageInfo.getMobContentUrl())) {
                messageInfo.setMobContentUrl(hrMessageInfo.getMobContentUrl());
            }
            // 添加发送消息
            messageInfos.add(messageInfo);
        }
        // 最终批量发送消息
        return MessageCenterServiceHelper.batchSendMessages(messageInfos);
    }
    /**
     * Returns true only when the attachment exists and both its attachment list and name list are
     * non-null and non-empty.
     */
    private boolean verifyMessageAttachment(MessageAttachment messageAttachment) {
        if(null == messageAttachment){
            return false;
        }

        if (  null==messageAttachment.getAttachments() || 0==messageAttachment.getAttachments().size()) {
            return false;
        }
        if (  null==messageAttachment.getAttachmentNames() || 0==messageAttachment.getAttachmentNames().size()) {
            return false;
        }
        return true;
    }

    /**
     * Fetches the attachments stored in the warn scheme's "attachmentfield" and reads each file
     * fully into memory.
     */
    public MessageAttachment getEmailMessageAttachment(EarlyWarnContext context) {
        try{
            DynamicObject warnScheme = context.getWarnScheme();

            List<Map<String, Object>> attachmentInfos = AttachmentServiceHelper
                    .getAttachments("hrcs_warnscheme",
                            warnScheme.getPkValue(),
                            "attachmentfield");

            // 拼接邮件附件
            List<byte[]> byteArrays = Lists.newArrayListWithCapacity(10);
            List<String> fileNames = Lists.newArrayListWithCapacity(10);
            // The lists are filled after the MessageAttachment is created, one byte array and one
            // name per attachment, so index i of both lists refers to the same file.
            MessageAttachment attachment = new MessageAttachment(byteArrays, fileNames);
            for (Map<String, Object> attachmentInfo : attachmentInfos) {
                // String.valueOf turns a missing "url" or "name" entry into the text "null"
                // instead of throwing.
                String url = String.valueOf(attachmentInfo.get("url"));
                String name = String.valueOf(attachmentInfo.get("name"));
                // try-with-resources closes each file stream before the next attachment is read.
                try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                    byte[] bytes = IOUtils.toByteArray(inputStream);
                    byteArrays.add(bytes);
                }
                fileNames.add(name);
            }
            return attachment;
        }catch (IOException e) {
            // An IOException on any file discards everything read so far and returns null instead
            // of a partial attachment.
            return null;
        }

    }
}
