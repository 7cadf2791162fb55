/*
 * Small serializable value that names a scene by id and number, built empty and filled by setters
 * or in one step by the two-argument constructor.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.io.Serializable;

/**
 * The dynamic-permission scene (hrcs_dynascene) a message publisher belongs to.
 */
public class DynaScene implements Serializable {

    private static final long serialVersionUID = -1409364312559871033L;

    private Long id;

    private String number;

    public DynaScene() {
    }

    public DynaScene(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        // Gives both fields for log lines; with no equals override, scenes compare by reference.
        return "DynaScene{id=" + id + ", number=" + number + "}";
    }
}
