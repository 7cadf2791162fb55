// Stand-in for the host platform (kd.bos): the type of a data row.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    LocaleString getDisplayName();

    String getExtendName();

    Object createInstance();

    IDataEntityType getParent();
}
