// Stand-in for the host platform (kd.bos): form designer metadata (a DateTimeField, with its display mask).
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private String mask;

    public String getMask() { return mask; }
    public void setMask(String mask) { this.mask = mask; }
}
