// Stand-in for the host platform (kd.bos): hears a control's upload.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(java.util.EventObject evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }
}
