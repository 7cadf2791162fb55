/*
 * Serves as the shared base edit plugin for the warning object template pages. It defines the
 * custom control key and the preview operation name. Each instance creates one of each processor,
 * passing itself, so subclasses work through helpers bound to this plugin's view, model and page
 * cache.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;

/**
 * 管理对象模板 公共编辑页面类
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplCommonEdit extends HRDataBaseEdit implements WarnObjTplConstants, WarnCalFieldConstants {

    protected static final String CUSTOM_CONTROL = "customcontrolap";
    protected static final String OP_PREVIEW_DATA = "previewdata";

    /**
     * Field initializers hand `this` to each processor during construction; a processor that only
     * keeps the reference, as the common one does, is unaffected.
     */
    protected final WarnObjTplCommonProcessor commonProcessor = new WarnObjTplCommonProcessor(this);
    protected final WarnObjTplInitProcessor initProcessor = new WarnObjTplInitProcessor(this);
    protected final WarnObjTplEntityProcessor entityProcessor = new WarnObjTplEntityProcessor(this);
    protected final WarnObjTplFieldProcessor fieldProcessor = new WarnObjTplFieldProcessor(this);
    protected final WarnObjTplFormProcessor formProcessor = new WarnObjTplFormProcessor(this);
    protected final WarnObjTplDataProcessor dataProcessor = new WarnObjTplDataProcessor(this);
}
