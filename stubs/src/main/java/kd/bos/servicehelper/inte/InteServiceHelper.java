// Stand-in for the host platform (kd.bos): the installation's enabled languages. They are the rows of
// the entity inte_enabledlang (number, name, enable); with none, the platform's default language only.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InteServiceHelper {

    private static final String ENTITY = "inte_enabledlang";

    private InteServiceHelper() {
    }

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number,name,enable", new QFilter[]{new QFilter("enable", "!=", "0")})) {
            langs.add(new EnabledLang(row.getString("number"), row.getString("name")));
        }
        if (langs.isEmpty()) {
            Lang lang = Lang.defaultLang();
            langs.add(new EnabledLang(lang.name(), lang.getLocale().getDisplayName(lang.getLocale())));
        }
        return langs;
    }

    /** The languages a multi-language field is kept in: the same enabled languages. */
    public static List<EnabledLang> getMultiLangEnabledLang() {
        return getEnabledLang();
    }
}
