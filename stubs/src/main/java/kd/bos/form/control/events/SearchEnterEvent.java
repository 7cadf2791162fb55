// Stand-in for the host platform (kd.bos): text entered in a search box.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private final String text;
    private List<Map<String, Object>> searchFields = new ArrayList<>();

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The fields searched, each {"fieldName": [..], "value": [..]}; "all" searches number and name. */
    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(List<Map<String, Object>> searchFields) {
        this.searchFields = searchFields;
    }
}
