// Stand-in for the host platform (kd.bos): the four sides of a control's border in its style metadata.
package kd.bos.metadata.form;

public class Border extends Sides {

    private static final long serialVersionUID = 1L;
}
