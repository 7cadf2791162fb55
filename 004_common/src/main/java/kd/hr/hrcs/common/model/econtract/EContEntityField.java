/*
 * Plain holder for one field of an entity: the field's number and local name, and the owning
 * entity's id, number, local name, long name, whether it is an entry, and whether the field is
 * multi-language.
 */
package kd.hr.hrcs.common.model.econtract;

public class EContEntityField {
    /**
     * Fields carry no access modifier, so other classes in this package can read and write them
     * directly without the setters.
     */
    String number;
    String localName;
    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    long entityId;
    String entityNumber;
    String entityLocalName;
    /**
     * Held as a String rather than a boolean, as is isMuliLang.
     */
    String entityIsEntry;
    String entityLongName;
    String isMuliLang;
    public String getIsMuliLang() {
        return isMuliLang;
    }

    public void setIsMuliLang(String isMuliLang) {
        this.isMuliLang = isMuliLang;
    }

    public String getEntityLongName() {
        return entityLongName;
    }

    public void setEntityLongName(String entityLongName) {
        this.entityLongName = entityLongName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityLocalName() {
        return entityLocalName;
    }

    public void setEntityLocalName(String entityLocalName) {
        this.entityLocalName = entityLocalName;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public String getEntityIsEntry() {
        return entityIsEntry;
    }

    public void setEntityIsEntry(String entityIsEntry) {
        this.entityIsEntry = entityIsEntry;
    }
}
