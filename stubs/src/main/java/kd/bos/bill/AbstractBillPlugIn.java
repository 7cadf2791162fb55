// Stand-in for the host platform (kd.bos): base class of bill edit plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** A bill's main toolbar (tbmain) reports its item clicks to the bill's plug-ins. */
    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }

}
