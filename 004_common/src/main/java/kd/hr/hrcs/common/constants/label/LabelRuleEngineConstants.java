package kd.hr.hrcs.common.constants.label;

/**
 * Names the label screens and services use when they talk to the rule engine (scenes, targets,
 * input parameters).
 */
public interface LabelRuleEngineConstants {
}
