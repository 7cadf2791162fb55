// Stand-in for the host platform's internationalisation service (kd.bos): the languages enabled
// on the platform, kept in the store as inte_enabledlang rows (number = locale, name); with
// none kept, the request's language alone. The system time zone is this machine's, as a
// time-zone row numbered like "GMT+08:00".
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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

    public DynamicObject getSysTimezone() {
        TimeZone zone = TimeZone.getDefault();
        int minutes = zone.getRawOffset() / 60000;
        String number = String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        DynamicObject row = new DynamicObject(new DynamicObjectType("inte_timezone"));
        row.set("number", number);
        row.set("name", zone.getID());
        return row;
    }

    /**
     * The date format of a user (the system default here).
     */
    public String getDateFormat(long userId) {
        // The userId is ignored here and every user gets "yyyy-MM-dd", whereas the platform gives
        // that user's own date format.
        return "yyyy-MM-dd";
    }
}
