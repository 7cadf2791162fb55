// Stand-in for the HR base platform (kd.hr.hbp): anything of the formula editor identified by an id.
package kd.hr.hbp.business.service.formula.entity.item;

public interface Item {

    String getId();
}
