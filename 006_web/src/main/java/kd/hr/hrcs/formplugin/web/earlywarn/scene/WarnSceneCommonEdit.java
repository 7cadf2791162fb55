/*
 * Base edit plugin for warning scenes. It builds one processor of each kind bound to itself: the
 * object template processors handle the cache, entities, fields and data, while scene processors
 * handle initialization and the form steps. Subclasses use these protected final fields rather
 * than creating their own.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.formplugin.web.earlywarn.objecttpl.WarnObjTplCommonProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.objecttpl.WarnObjTplDataProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.objecttpl.WarnObjTplEntityProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.objecttpl.WarnObjTplFieldProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjFormProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjInitProcessor;

/**
 * 预警场景 公共编辑页面类。
 * 场景的查询对象（关联实体、查询字段、实体关系、计算字段）与预警对象模板的结构相同，
 * 缓存、字段、实体和数据处理沿用对象模板的处理器；初始化与表单处理用场景自己的处理器。
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSceneCommonEdit extends HRDataBaseEdit {

    /**
     * Every processor is created during field initialization with this plugin, before any form
     * event has run on it.
     */
    protected final WarnObjTplCommonProcessor commonProcessor = new WarnObjTplCommonProcessor(this);
    protected final WarnObjInitProcessor initProcessor = new WarnObjInitProcessor(this);
    protected final WarnObjFormProcessor formProcessor = new WarnObjFormProcessor(this);
    protected final WarnObjTplEntityProcessor entityProcessor = new WarnObjTplEntityProcessor(this);
    protected final WarnObjTplFieldProcessor fieldProcessor = new WarnObjTplFieldProcessor(this);
    protected final WarnObjTplDataProcessor dataProcessor = new WarnObjTplDataProcessor(this);
}
