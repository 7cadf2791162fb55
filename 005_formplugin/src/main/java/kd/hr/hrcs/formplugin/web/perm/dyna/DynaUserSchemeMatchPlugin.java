/*
 * Dialog logic that matches chosen users or HR persons against chosen dynamic schemes to generate
 * permission application bills, then lists those bills. beforeClick validates the inputs for the
 * execute button and blocks the view button until an execution has run. beforeDoOperation does the
 * work for donothing_execute through EventPermService.matchScheme and stores a done flag plus the
 * returned bill ids in the page cache. For donothing_viewresult it reads those ids back and opens
 * the application bill list filtered to them. Execute must therefore succeed before view, and the
 * two page cache keys carry state between the two steps.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.EventPermService;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class DynaUserSchemeMatchPlugin extends HRDynamicFormBasePlugin {
    /**
     * Logs the exception when scheme matching fails.
     */
    private final static Log LOGGER = LogFactory.getLog(DynaUserSchemeMatchPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 增加执行事件的处理
        String[] clickFields = {"btn_execute", "btn_viewresult"};
        // Only these two keys get click listeners, and they are the only keys beforeClick acts on.
        this.addClickListeners(clickFields);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The control key of the clicked button selects the validation branch.
        String itemKey = ((Control) evt.getSource()).getKey();
        switch (itemKey) {
            case "btn_execute":
                // Every missing input is collected before anything is shown, so one message
                // reports all problems at once.
                boolean validResult = true;
                List<String> errorMsgs = Lists.newArrayListWithExpectedSize(16);
                // 校验人员或方案未选择的情况
                DynamicObjectCollection schemeDynaColl = (DynamicObjectCollection) this.getModel().getValue("scheme");
                String personType = (String) this.getModel().getValue("persontype");
                // persontype 1 checks the user field and 4 checks the HR person field; any other
                // value skips member validation and only the scheme is checked.
                if (HRStringUtils.equals("1", personType)) {
                    // 用户类型时，校验是否录入用户
                    DynamicObjectCollection userDynaColl = (DynamicObjectCollection) this.getModel().getValue("user");
                    if (userDynaColl.size() < 1) {
                        validResult = false;
                        errorMsgs.add(ResManager.loadKDString("未选择用户", "DynaUserSchemeMatchPlugin_2", "hrmp-hrcs-formplugin",
                                new Object[0]));
                    }
                } else if (HRStringUtils.equals("4", personType)) {
                    // 人员类型时，校验是否录入人员
                    DynamicObjectCollection depempUserDynaColl = (DynamicObjectCollection) this.getModel().getValue("depempuser");
                    if (depempUserDynaColl.size() < 1) {
                        validResult = false;
                        errorMsgs.add(ResManager.loadKDString("未选择HR人员", "DynaUserSchemeMatchPlugin_3", "hrmp-hrcs-formplugin",
                                new Object[0]));
                    }
                }
                // 校验是否录入方案
                if (schemeDynaColl.size() < 1) {
                    validResult = false;
                    errorMsgs.add(ResManager.loadKDString("未选择方案", "DynaUserSchemeMatchPlugin_1", "hrmp-hrcs-formplugin",
                            new Object[0]));
                }
                if (!validResult) {
                    errorMsgs.add(ResManager.loadKDString("请先选择再执行。", "DynaUserSchemeMatchPlugin_4", "hrmp-hrcs-formplugin",
                            new Object[0]));
                    // Messages are joined with commas. For example, user type with no users and no
                    // scheme gives the no-user text, the no-scheme text, then the closing prompt.
                    this.getView().showErrorNotification(String.join(",", errorMsgs));
                    // Cancelling the click stops the button's action, so execution never starts
                    // with missing inputs.
                    evt.setCancel(true);
                }
                break;
            case "btn_viewresult":
                // 需要校验，未执行的无法查看执行记录
                String hasExecutedStr = this.getPageCache().get("KEY_HAS_EXECUTED");
                // Only the exact string "true" passes. It is written only after a successful
                // execute, so a missing entry blocks viewing.
                if (StringUtils.isEmpty(hasExecutedStr) || !HRStringUtils.equals(hasExecutedStr, "true")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先执行再查看执行记录。",
                            "DynaUserSchemeMatchPlugin_5", "hrmp-hrcs-formplugin",
                            new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals("donothing_execute", operateKey)) {
            // 根据按钮类型不一样，获取人员id和方案id集合
            String personType = (String) this.getModel().getValue("persontype");
            // Starts empty and stays empty for any persontype other than 1 or 4; that empty set is
            // then passed to matchScheme.
            Set<Long> memberIds = Sets.newHashSetWithExpectedSize(16);
            if (HRStringUtils.equals("1", personType)) {
                // 用户模式，获取用户的id集合
                DynamicObjectCollection userDynaColl = (DynamicObjectCollection) this.getModel().getValue("user");
                // Reads the base data id of each multi-select row; the set drops duplicate ids.
                memberIds = userDynaColl.stream().map(dyna -> dyna.getLong("fbasedataid_id")).collect(Collectors.toSet());
            } else if (HRStringUtils.equals("4", personType)) {
                // 人员模式，获取人员id集合
                DynamicObjectCollection depempUserDynaColl = (DynamicObjectCollection) this.getModel().getValue("depempuser");
                memberIds = depempUserDynaColl.stream().map(dyna -> dyna.getLong("fbasedataid_id")).collect(Collectors.toSet());
            }
            DynamicObjectCollection schemeDynaColl = (DynamicObjectCollection) this.getModel().getValue("scheme");
            Set<Long> schemeSet = schemeDynaColl.stream().map(dyna -> dyna.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // 执行逻辑
            Set<Long> applyIds;
            try {
                // On any exception the tip shows the message and the cache is left untouched. A
                // flag and ids from an earlier successful run remain viewable.
                applyIds = EventPermService.matchScheme(memberIds, personType, schemeSet);
            } catch (Exception ex) {
                this.getView().showTipNotification("donothing_execute:" + ex.getMessage());
                LOGGER.info("Execute hrcs_dynauserschemematch donothing_execute error.", ex);
                return;
            }
            // Each successful run overwrites both entries, so viewing always shows the latest
            // run's bills.
            this.getPageCache().put("KEY_HAS_EXECUTED", "true");
            this.getPageCache().put("KEY_EXECUTE_APPLYIDS", SerializationUtils.toJsonString(applyIds));
            // 执行完成
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("执行生成%d条申请单，请点击按钮“查看结果”查看。",
                    "DynaUserSchemeMatchPlugin_6", "hrmp-hrcs-formplugin",
                    new Object[0]), applyIds.size()));
        } else if (StringUtils.equals("donothing_viewresult", operateKey)) {
            // 查看执行记录，调用申请单列表页
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("hrcs_permapplybill");
            listShowParameter.setFormId("bos_list");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // These are the ids cached by the last successful execute; the click guard ensures one
            // has happened.
            Set<Long> applyIds = SerializationUtils.fromJsonString(this.getPageCache().get("KEY_EXECUTE_APPLYIDS"), Set.class);
            // Restricts the application bill list to exactly the cached ids.
            QFilter filter = new QFilter("id", "in", applyIds);
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
            this.getView().showForm(listShowParameter);
        }
    }
}
