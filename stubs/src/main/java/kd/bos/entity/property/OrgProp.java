// Stand-in for the host platform (kd.bos): a reference to an organisation.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private String orgFunc;
    private long orgViewScheme;

    /** The organisation function the field is for ("01": business unit...; metadata "orgFunc"). */
    public String getOrgFunc() { return orgFunc; }

    public void setOrgFunc(String orgFunc) { this.orgFunc = orgFunc; }

    public long getOrgViewScheme() { return orgViewScheme; }

    public void setOrgViewScheme(long orgViewScheme) { this.orgViewScheme = orgViewScheme; }
}
