// Stand-in for the host platform (kd.bos): hears a list pager's click.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent evt);
}
