// Stand-in for the host platform (kd.bos): a control that shows HTML.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public String getConent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
        properties.put("content", content);
    }
}
