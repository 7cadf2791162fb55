// Stand-in for the host platform (kd.bos): form designer metadata (a time-of-day field, with its display mask).
package kd.bos.metadata.entity.commonfield;

public class TimeField extends Field<Integer> {

    private static final long serialVersionUID = 1L;

    private String mask;

    public String getMask() { return mask; }
    public void setMask(String mask) { this.mask = mask; }
}
