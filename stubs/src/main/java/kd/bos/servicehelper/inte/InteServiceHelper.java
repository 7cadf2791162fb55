// Stand-in for the host platform (kd.bos): the installation's enabled languages, as the
// internationalisation service keeps them (inte_enabledlang rows).
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;

public class InteServiceHelper {

    private InteServiceHelper() {
    }

    public static List<EnabledLang> getEnabledLang() {
        return new InteServiceImpl().getEnabledLang();
    }

    /** The languages a multi-language field is kept in: the same enabled languages. */
    public static List<EnabledLang> getMultiLangEnabledLang() {
        return getEnabledLang();
    }
}
