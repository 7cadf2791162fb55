/*
 * Runtime marker that WarnCommonConditionBo.equals reads to skip a field.
 */
package kd.hr.hrcs.common.model.earlywarn.annotate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * RUNTIME retention is required, because getAnnotation cannot see the marker otherwise.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreEquals {
}
