// Stand-in for the host platform (kd.bos): reads designer metadata ids. A form or entity here is
// a metadata/form|entity/<number>.json file, and its id is its number.
package kd.bos.metadata.dao;

import kd.bos.host.Meta;

public class MetadataReader {

    /** The id of the form (or entity) with this number; null when there is none. */
    public String loadIdByNumber(String number, MetaCategory category) {
        String kind = category == MetaCategory.Entity ? "entity" : "form";
        if (Meta.json(kind, number) != null || category == MetaCategory.Form && Meta.json("entity", number) != null) {
            return number;
        }
        return null;
    }
}
