// Stand-in for the host platform (kd.bos): app metadata, read from the store's "bos_devportal_bizapp"
// rows (id, number, name, bizcloud), looked up by id or number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appIdOrNumber) {
        if (appIdOrNumber == null) return null;
        for (DynamicObject d : Store.rawRows("bos_devportal_bizapp")) {
            if (appIdOrNumber.equals(Values.toStr(d.getPkValue())) || appIdOrNumber.equals(d.getString("number"))) {
                AppInfo a = new AppInfo();
                a.setId(Values.toStr(d.getPkValue()));
                a.setNumber(d.getString("number"));
                a.setName(new LocaleString(d.getString("name")));
                Object cloud = d.get("bizcloud");
                a.setCloudId(Values.toStr(cloud));
                return a;
            }
        }
        return null;
    }
}
