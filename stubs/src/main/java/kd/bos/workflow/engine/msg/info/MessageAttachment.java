// Stand-in for the host platform (kd.bos): attachments of a message sent through the message centre.
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;

public class MessageAttachment implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<byte[]> attachments;
    private List<String> attachmentNames;

    public MessageAttachment() {
    }

    public MessageAttachment(List<byte[]> attachments, List<String> attachmentNames) {
        this.attachments = attachments;
        this.attachmentNames = attachmentNames;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }
}
