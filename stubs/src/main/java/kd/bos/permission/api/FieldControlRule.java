// Stand-in for the host platform (kd.bos): the field permissions of a user on an entity (in one org):
// the fields the user may not see and those the user may not change.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class FieldControlRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> canNotReadFields = new HashSet<>();

    private Set<String> canNotWriteFields = new HashSet<>();

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }
}
