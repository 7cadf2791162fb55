// Stand-in for the host platform (kd.bos): applies a user's saved grid layout (there is none here).
package kd.bos.form.gridconfig;

import kd.bos.form.IFormView;

public class GridConfigRenderUtils {
    public static void renderGridConfig(IFormView view, String entryKey) {
    }
}
