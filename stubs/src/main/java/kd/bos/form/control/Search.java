// Stand-in for the host platform (kd.bos): a search box firing search on enter.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        properties.put("text", searchKey);
    }

    /** A user search: the text goes to every enter listener. */
    public void search(String text) {
        setSearchKey(text);
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        java.util.Map<String, Object> all = new java.util.HashMap<>();
        all.put("fieldName", java.util.Collections.singletonList("all"));
        all.put("value", java.util.Collections.singletonList(text));
        evt.getSearchFields().add(all);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }
}
