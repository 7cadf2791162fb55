// Stand-in for the HR base platform (kd.hr.hbp): data access for one entity, over the host's store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.host.Sets;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Every whole-row method here (query, queryOne, loadDynamicObject and loadDynamicObjectArray)
 * ignores selectFields and loads each row with all its fields, whereas the platform's helper loads
 * only the listed fields; code that reads a field it did not list works here but may fail on the
 * platform.
 */
public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper() {
    }

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() { return entityName; }

    public void setEntityName(String entityName) { this.entityName = entityName; }

    public static HRBaseServiceHelper create(String entityName) { return new HRBaseServiceHelper(entityName); }

    private static QFilter[] arr(QFilter f) { return f == null ? new QFilter[0] : new QFilter[]{f}; }

    private QFilter[] pkFilter(Object pk) {
        return new QFilter[]{new QFilter(Meta.entityType(entityName).getPrimaryKey().getName(), "=", pk)};
    }

    // ---- whole rows ----

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Query.load(entityName, filters, null, 0, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Query.load(entityName, filters, orderBy, 0, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.load(entityName, filters, orderBy, 0, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return Query.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        if (pk instanceof QFilter) return queryOne(selectFields, (QFilter) pk);
        if (pk instanceof QFilter[]) return queryOne(selectFields, (QFilter[]) pk);
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> l = Query.load(entityName, filters, null, 0, 1);
        return l.isEmpty() ? null : l.get(0);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, arr(filter));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> l = Query.load(entityName, filters, orderBy, 0, 1);
        return l.isEmpty() ? null : l.get(0);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject queryOne(QFilter filter) {
        return queryOne("", arr(filter));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", arr(filter));
    }

    public DynamicObject loadDynamicObject(Object pk) {
        if (pk instanceof QFilter) return loadDynamicObject((QFilter) pk);
        return Store.load(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return query("", filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter filter) {
        return query("", arr(filter));
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = Store.load(entityName, pk);
            if (d != null) out.add(d);
        }
        return out.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load(entityName, pk);
    }

    // ---- flat rows ----

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Query.flat(entityName, selectFields, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return Query.flat(entityName, selectFields, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.flat(entityName, selectFields, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Query.flat(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Query.flat(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.flat(entityName, selectFields, filters, orderBy, top);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = Query.flat(entityName, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection c = Query.flat(entityName, selectFields, filters, orderBy, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, arr(filter));
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        if (pk instanceof QFilter) return queryOriginalOne(selectFields, (QFilter) pk);
        if (pk instanceof QFilter[]) return queryOriginalOne(selectFields, (QFilter[]) pk);
        return queryOriginalOne(selectFields, pkFilter(pk));
    }

    public DynamicObject queryOriginalOne(QFilter[] filters) {
        return queryOriginalOne("", filters);
    }

    /**
     * The algoKey argument is ignored in this stub and in each overload below.
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return Sets.fromStore(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return Sets.fromStore(entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Sets.fromStore(entityName, selectFields, filters, orderBy, top);
    }

    public DataSet queryDataSet(String algoKey, String selectFields) {
        return Sets.fromStore(entityName, selectFields, null, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return Sets.fromStore(entity, selectFields, filters, null, -1);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.rawMatching(entityName, filters).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(arr(filter));
    }

    public boolean isExists(Object pk) {
        if (pk instanceof QFilter) return isExists((QFilter) pk);
        return Store.raw(entityName, pk) != null;
    }

    public int count(String entity, QFilter[] filters) {
        return Store.rawMatching(entity, filters).size();
    }

    public int count(QFilter[] filters) {
        return Store.rawMatching(entityName, filters).size();
    }

    // ---- new rows ----

    public DynamicObject generateEmptyDynamicObject() {
        MainEntityType t = Meta.entityType(entityName);
        DynamicObject d = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (((DynamicProperty) p).getDefaultValue() != null) d.set(p, ((DynamicProperty) p).getDefaultValue());
        }
        return d;
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        DynamicProperty p = Meta.entityType(entityName).getProperty(entryName);
        DynamicObjectType it = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType()
                : Meta.growCollection(Meta.entityType(entityName), entryName).getItemType();
        DynamicObject d = new DynamicObject(it);
        for (IDataEntityProperty ip : it.getProperties()) {
            if (((DynamicProperty) ip).getDefaultValue() != null) d.set(ip, ((DynamicProperty) ip).getDefaultValue());
        }
        return d;
    }

    public DynamicObject generateEmptyDynamicObject(String entity) {
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
    }

    /** The (empty) entry collection of a row, typed by the entry's metadata. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        DynamicProperty p = parent.getDynamicObjectType().getProperty(entryName);
        DynamicObjectType it = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType()
                : Meta.growCollection(parent.getDynamicObjectType(), entryName).getItemType();
        // the row's own (live) collection, so that rows added to it stay on the parent
        return it == null ? null : parent.getDynamicObjectCollection(entryName);
    }

    // ---- writes ----

    /** Saves the rows; returns them (with their ids). */
    public Object[] save(DynamicObject[] objs) {
        Store.save(objs);
        return objs.clone();
    }

    public Object[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public Object[] save(List<DynamicObject> objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    /** Saves the row and hands it back with its id. */
    public Object saveOne(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }

    public void update(DynamicObject[] objs) {
        Store.save(objs);
    }

    public void update(List<DynamicObject> objs) {
        Store.save(objs.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject obj) {
        Store.save(obj);
    }

    public void updateDataOne(DynamicObject obj) {
        Store.save(obj);
    }

    public void delete(Object[] pks) {
        Store.delete(entityName, Arrays.asList(pks));
    }

    public void delete(Collection<?> pks) {
        Store.delete(entityName, pks);
    }

    public void delete(Object pk) {
        if (pk instanceof Object[]) {
            delete((Object[]) pk);
        } else if (pk instanceof Collection) {
            delete((Collection<?>) pk);
        } else {
            Store.delete(entityName, Arrays.asList(pk));
        }
    }

    public void deleteOne(Object pk) {
        Store.delete(entityName, Arrays.asList(pk));
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.deleteByFilter(entityName, filters);
    }

    public int deleteByFilter(QFilter filter) {
        return Store.deleteByFilter(entityName, arr(filter));
    }
}
