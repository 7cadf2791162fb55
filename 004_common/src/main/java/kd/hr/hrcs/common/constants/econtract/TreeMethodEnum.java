package kd.hr.hrcs.common.constants.econtract;

/**
 * What the field mapping tree control is told to do with the data it gets ("method").
 */
public enum TreeMethodEnum {
    /** build the whole tree from "treeNodes" */
    INIT_TREE
}
