// Stand-in for the host platform (kd.bos): internationalisation settings; the system time zone is
// this machine's, as a time-zone row numbered like "GMT+08:00".
package kd.bos.inte.service;

import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class InteServiceImpl {

    public DynamicObject getSysTimezone() {
        TimeZone zone = TimeZone.getDefault();
        int minutes = zone.getRawOffset() / 60000;
        String number = String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        DynamicObject row = new DynamicObject(new DynamicObjectType("inte_timezone"));
        row.set("number", number);
        row.set("name", zone.getID());
        return row;
    }
}
