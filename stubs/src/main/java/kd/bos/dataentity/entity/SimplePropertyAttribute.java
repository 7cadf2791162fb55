// Stand-in for the host platform (kd.bos): marks a getter of a stored plain class as a column.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface SimplePropertyAttribute {
    String name() default "";

    String alias() default "";

    boolean isPrimaryKey() default false;

    int dbType() default 0;
}
