// Stand-in for the HR base platform (kd.hr.hbp): the extension point a dynamic condition's parser
// class (hrcs_dynacond.parserclass) implements, or its micro-service (mserviceclass) answers.
package kd.hr.hbp.business.service.perm.dyna;

import java.util.List;

public interface IDynaCondParser {

    /** The dimension values (ids as text) the condition stands for, for the user; propType: the dimension's property type. */
    List<String> parse(Long userId, String propType);
}
