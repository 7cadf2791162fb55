// Stand-in for the host platform (kd.bos): the developer (ISV) of this installation, as the
// system property "isv.id" names it.
package kd.bos.isv;

import kd.bos.entity.ISVInfo;
import kd.bos.servicehelper.ISVServiceHelper;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return ISVServiceHelper.getISVInfo();
    }
}
