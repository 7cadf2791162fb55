// Stand-in for the host platform's internationalisation service (kd.bos): the languages enabled
// on the platform, kept in the store as inte_enabledlang rows (number = locale, name); with
// none kept, the request's language alone.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InteServiceImpl {

    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("inte_enabledlang", "id,number,name", new QFilter[0], "id")) {
            langs.add(new EnabledLang(row.getString("id"), row.getString("number"), row.getString("name")));
        }
        if (langs.isEmpty()) {
            Lang lang = RequestContext.get().getLang();
            langs.add(new EnabledLang(String.valueOf(lang.ordinal() + 1), lang.name(), lang.name()));
        }
        return langs;
    }
}
