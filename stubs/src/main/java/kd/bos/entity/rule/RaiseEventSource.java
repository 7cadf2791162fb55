// Stand-in for the host platform (kd.bos): what raises form rules (event type, rows, entity type).
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

public class RaiseEventSource {
    private final RaiseEventType eventType;
    private final List<RowDataEntity> rows;
    private final Object entityType;

    public RaiseEventSource(RaiseEventType eventType, List<RowDataEntity> rows, Object entityType) {
        this.eventType = eventType;
        this.rows = rows;
        this.entityType = entityType;
    }

    public RaiseEventType getEventType() {
        return eventType;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    public Object getEntityType() {
        return entityType;
    }
}
