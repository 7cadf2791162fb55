// Stand-in for the host platform (kd.bos): turns a filter grid's condition into a filter, a
// script ("field = 'value' and ...") and a readable description.
package kd.bos.entity.filter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;
    private String script;
    private String description;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setTimeService(TimeService timeService) {
        // the system clock is the only time source here
    }

    public void setUserService(UserService userService) {
        // the request context is the only user source here
    }

    public void buildFilter() {
        StringBuilder scriptText = new StringBuilder();
        StringBuilder descText = new StringBuilder();
        QFilter built = null;
        String tail = "";
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String op = row.getCompareType() == null ? "=" : row.getCompareType().toLowerCase();
            List<Object> values = row.getValue();
            Object value = op.endsWith("in") ? values : (values == null || values.isEmpty() ? null : values.get(0));
            QFilter rowFilter = new QFilter(row.getFieldName(), op, value);
            boolean or = "or".equalsIgnoreCase(row.getLogic());
            built = built == null ? rowFilter : (or ? built.or(rowFilter) : built.and(rowFilter));
            if (scriptText.length() > 0) {
                scriptText.append(or ? " or " : " and ");
                descText.append(or ? " 或者 " : " 并且 ");
            }
            String valueText = values == null ? "" : values.stream().map(v -> "'" + v + "'").collect(Collectors.joining(","));
            String rowText = row.getFieldName() + " " + op + (op.contains("null") ? "" : " " + (op.endsWith("in") ? "(" + valueText + ")" : valueText));
            scriptText.append(nullToEmpty(row.getLeftBracket())).append(rowText).append(nullToEmpty(row.getRightBracket()));
            descText.append(nullToEmpty(row.getLeftBracket())).append(rowText).append(nullToEmpty(row.getRightBracket()));
            tail = or ? " 或者 " : " 并且 ";
        }
        this.filter = built;
        this.script = scriptText.toString();
        // as the platform writes it: every row followed by its logic word, in one bracket
        this.description = "(" + descText + tail + ")";
    }

    /** The built filter as a list (empty when the condition has no rows). */
    public List<QFilter> getQFilters() {
        List<QFilter> filters = new java.util.ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }

    public QFilter getQFilter() {
        return filter;
    }

    public String[] buildFilterScript() {
        if (script == null) {
            buildFilter();
        }
        return script == null || script.isEmpty() ? new String[0] : new String[]{script};
    }

    public String getFilterStringDesc() {
        return description;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
