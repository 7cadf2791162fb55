/*
 * Serves the dimension list. On initialisation, the filter container named "filtercontainerap" is
 * bound to the "hrcs_dimension" form, filter-scheme sharing is switched off and this plugin is
 * registered for container init events. If that control is absent, none of this happens.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description: 维度列表插件，设置过滤容器对应的维度表单
 */
@ExcludeFromJacocoGeneratedReport
public class ShowDimensionPlugin extends HRDataBaseList
    implements FilterContainerInitListener, AfterSearchClickListener, AfterBindDataListener {

  @Override
  public void initialize() {
    super.initialize();
    FilterContainer filterContainer = this.getControl("filtercontainerap");
    if (filterContainer != null) {
      filterContainer.setBillFormId("hrcs_dimension");
      filterContainer.setNeedShareScheme(false);
      filterContainer.addFilterContainerInitListener(this);
    }
  }

  /**
   * A search click gets no handling here.
   */
  @Override
  public void click(SearchClickEvent evt) {

  }

  @Override
  public void filterContainerInit(FilterContainerInitEvent evt) {

  }

  /**
   * The override does not call super, so the inherited filter handling does not run and no filter
   * is set here.
   */
  @Override
  public void setFilter(SetFilterEvent evt) {

  }

  /**
   * After binding, nothing more is applied.
   */
  @Override
  public void afterBindData(AfterBindDataEvent evt) {

  }
}
