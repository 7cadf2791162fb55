// Stand-in for the HR base platform (kd.hr.hbp): the history model without a time line. Saving a
// version keeps each given row as the current version (boid = its own id, iscurrentversion "1") and
// stores a copy of it as a history version (new id, same boid, iscurrentversion "0", sourcevid =
// the current row). Whether an entity is a history model is read from its metadata ("hisTpl").
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /** the template the entity inherits: its metadata's "hisTpl", else the common template */
    public String entityInhRelation(String entityNumber) {
        JSONObject json = Meta.json("entity", entityNumber);
        String tpl = json == null ? null : json.getString("hisTpl");
        return tpl == null ? EnumEntityTpl.COMMON_TPL.getNumber() : tpl;
    }

    public void noLineTimeHisVersionChange(HisVersionParamBo paramBo) {
        DynamicObject[] rows = paramBo.getHisDyns();
        if (rows == null || rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            if (row.getLong("boid") == 0L) {
                Store.save(row);
                row.set("boid", row.getPkValue());
            }
            row.set("iscurrentversion", "1");
        }
        Store.save(rows);
        List<DynamicObject> history = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject his = copy(row);
            his.set("boid", row.get("boid"));
            his.set("sourcevid", row.getPkValue());
            his.set("iscurrentversion", "0");
            history.add(his);
        }
        Store.save(history.toArray(new DynamicObject[0]));
    }

    public void batchHisVersionChange(HisVersionParamListBo paramListBo) {
        if (paramListBo.getListHisVersionParamBo() == null) {
            return;
        }
        for (HisVersionParamBo paramBo : paramListBo.getListHisVersionParamBo()) {
            noLineTimeHisVersionChange(paramBo);
        }
    }

    /** a copy of the row and its entries, without ids (the store gives new ones) */
    private static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        String pk = source.getDynamicObjectType().getPrimaryKey() == null ? "id"
                : source.getDynamicObjectType().getPrimaryKey().getName();
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            if (p.getName().equals(pk)) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(p.getName());
                for (DynamicObject entryRow : source.getDynamicObjectCollection(p.getName())) {
                    targetRows.add(copy(entryRow));
                }
            } else {
                target.set(p.getName(), source.get(p.getName()));
            }
        }
        return target;
    }
}
