// Stand-in for the host platform (kd.bos): a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getKey();

    String getListFieldKey();

    String getFieldName();

    /** Where the column shows, as a bit mask (list, card, ...); 0 hides it. */
    int getVisible();

    void setVisible(int visible);
}
