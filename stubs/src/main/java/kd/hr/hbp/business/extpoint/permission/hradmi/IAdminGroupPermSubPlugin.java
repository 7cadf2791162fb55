// Stand-in for the HR base platform (kd.hr.hbp): extension point of the administrator-group
// permission screen's save: a check before, the save itself, and a step after.
package kd.hr.hbp.business.extpoint.permission.hradmi;

public interface IAdminGroupPermSubPlugin {

    /** Whether the save may go on. */
    default boolean beforeSave(AdminGroupPermSubBO bo) {
        return true;
    }

    default void doSave(AdminGroupPermSubBO bo) {
    }

    default void afterSave(AdminGroupPermSubBO bo) {
    }
}
