// Stand-in for the host platform (kd.bos): hears a hyperlink cell's click.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
