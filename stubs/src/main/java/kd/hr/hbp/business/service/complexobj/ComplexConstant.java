// Stand-in for the HR base platform (kd.hr.hbp): constants of the complex-object query.
package kd.hr.hbp.business.service.complexobj;

public interface ComplexConstant {

    /** Stands for the empty-value marker inside filter text. */
    String ENCODE_EMPTY = "ENCODE_EMPTY_VALUE";
}
