/*
 * Holds one entity node with its entity number, id, depth, entry number and name, the parent's id
 * and number, a filter condition string and a collection of mapping rows. The parent field is a
 * list of the same type, so nodes can be linked into a chain or tree of other nodes. Accessors
 * store and return references as given, with no copying.
 */
package kd.hr.hrcs.common.model.econtract;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EsignUpgradTempVo {
    private String entityNumber;
    /**
     * Depth is kept as a String, not a number.
     */
    private String deep;
    private Long id;
    /**
     * A list of nodes of this same type; getParent hands out this list itself, so a caller adding
     * to it changes this node.
     */
    private List<EsignUpgradTempVo> parent;
    private String isEntry;
    private String entryNumber;
    private String entryName;
    private Long parentId;
    private String parentNumber;
    /**
     * Platform collection of dynamic objects, stored by reference through setMapping.
     */
    private DynamicObjectCollection mapping;
    private String filterConditon;

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getIsEntry() {
        return isEntry;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setIsEntry(String isEntry) {
        this.isEntry = isEntry;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDeep() {
        return deep;
    }

    public void setDeep(String deep) {
        this.deep = deep;
    }

    public List<EsignUpgradTempVo> getParent() {
        return parent;
    }

    public DynamicObjectCollection getMapping() {
        return mapping;
    }

    public void setMapping(DynamicObjectCollection mapping) {
        this.mapping = mapping;
    }

    public void setParent(List<EsignUpgradTempVo> parent) {
        this.parent = parent;
    }

    public String getFilterConditon() {
        return filterConditon;
    }

    public void setFilterConditon(String filterConditon) {
        this.filterConditon = filterConditon;
    }
}
