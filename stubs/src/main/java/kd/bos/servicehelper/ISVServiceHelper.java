// Stand-in for the host platform (kd.bos): tells which developer (ISV) this installation is;
// the system property "isv.id" names it, none by default.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id"));
    }
}
