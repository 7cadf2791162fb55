// Stand-in for the HR base platform (kd.hr.hbp): base of HR validators (the host's validator base).
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRDataBaseValidator extends AbstractValidator {
}
