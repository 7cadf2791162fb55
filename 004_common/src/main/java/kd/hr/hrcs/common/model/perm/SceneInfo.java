/*
 * A plain serializable value, built either empty and filled by setters or in one step by the
 * four-argument constructor; nothing is checked or derived.
 */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;

/**
 * A scene of a dynamic-permission scheme: whether it assigns (true) or cancels (false), the
 * business-object property holding the person, and the scene's number and id.
 */
public class SceneInfo implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 8124570386154409522L;

    /**
     * Primitive, so a scene built by the no-argument constructor cancels (false) until setAssign
     * is called.
     */
    private boolean assign;

    private String personProp;

    private String number;

    /**
     * Boxed, so it stays null until it is set.
     */
    private Long id;

    public SceneInfo() {
    }

    public SceneInfo(boolean assign, String personProp, String number, Long id) {
        this.assign = assign;
        this.personProp = personProp;
        this.number = number;
        this.id = id;
    }

    public boolean isAssign() {
        return assign;
    }

    public void setAssign(boolean assign) {
        this.assign = assign;
    }

    public String getPersonProp() {
        return personProp;
    }

    public void setPersonProp(String personProp) {
        this.personProp = personProp;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints every field for log text, with a null field shown as null.
        return "SceneInfo{assign=" + assign + ", personProp=" + personProp + ", number=" + number + ", id=" + id + "}";
    }
}
