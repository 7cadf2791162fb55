/*
 * Narrows the shared object-template cache processor to warning scene edit plugins by accepting
 * only a WarnSceneCommonEdit.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.formplugin.web.earlywarn.objecttpl.WarnObjTplCommonProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;

/**
 * 预警场景 编辑页通用处理类：与预警对象模板共用同一套页面缓存处理（WarnObjTplCommonProcessor），
 * 只是绑定在预警场景的编辑插件上。
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjCommonProcessor extends WarnObjTplCommonProcessor {

    public WarnObjCommonProcessor(WarnSceneCommonEdit plugin) {
        super(plugin);
    }

    /**
     * A covariant override, so callers get scene plugin methods without casting.
     */
    @Override
    public WarnSceneCommonEdit getPlugin() {
        return (WarnSceneCommonEdit) super.getPlugin();
    }
}
