// Stand-in for the host platform (kd.bos): a reference to an organisation.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
