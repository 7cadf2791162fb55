package kd.hr.hrcs.common.strategy;

/**
 * An organization below another in the organization structure, with its place in the tree.
 */
public class InitStrategyOrgModel {

    private static final String LONG_NUMBER_SEPARATOR = "!";

    private final Long id;
    private final String structLongNumber;
    private final Long parentId;

    public InitStrategyOrgModel(Long id, String structLongNumber, Long parentId) {
        this.id = id;
        this.structLongNumber = structLongNumber;
        this.parentId = parentId;
    }

    public Long getId() {
        return id;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * The depth in the tree: 1 for a root, one more per "!" in the structure long number, so that
     * parents sort before their children.
     */
    public int getLevel() {
        // A null or empty long number gives 0, below any root.
        if (structLongNumber == null || structLongNumber.isEmpty()) {
            return 0;
        }
        // Example: "a!b!c" splits into 3 parts, so level 3. split drops trailing empty parts, so
        // "a!b!" gives 2.
        return structLongNumber.split(LONG_NUMBER_SEPARATOR).length;
    }

    @Override
    public String toString() {
        return "InitStrategyOrgModel{id=" + id + ", structLongNumber=" + structLongNumber + ", parentId=" + parentId
            + '}';
    }
}
