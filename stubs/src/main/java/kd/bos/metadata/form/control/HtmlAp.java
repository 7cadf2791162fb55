// Stand-in for the host platform (kd.bos): the layout metadata of an HTML control.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class HtmlAp extends ControlAp {

    private static final long serialVersionUID = 1L;

    private Integer grow;
    private String htmlContent;

    public Integer getGrow() { return grow; }
    public void setGrow(Integer grow) { this.grow = grow; }
    public String getHtmlContent() { return htmlContent; }
    public void setHtmlContent(String htmlContent) { this.htmlContent = htmlContent; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (grow != null) m.put("grow", grow);
        if (htmlContent != null) m.put("content", htmlContent);
        return m;
    }
}
