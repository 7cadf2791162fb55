// Stand-in for the host platform (kd.bos, HR extension): a hint box that shows a text.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    private String content;

    public String getContent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
        properties.put("content", content);
    }

    /** Shows the content of one record (its pk is kept beside the text). */
    public void setContent(Object pkValue, String content) {
        setConent(content);
        properties.put("pk", pkValue);
    }
}
