/*
 * Serves two groups of operations to outside callers. Most methods pass page, control, data-model
 * or prompt-id arguments straight to PromptServiceHelper and return its prompt text, ids or
 * objects unchanged. The rest are test endpoints. One maps a type code to a fixed string. One
 * stores an incoming message-center record and answers with a success result. The last builds
 * three linked task-center records and saves them. No fields are kept, so the calls are
 * independent of each other.
 */
package kd.hr.hrcs.mservice;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.MsgCenterResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSService;

/**
 * HRCSModuler 对外提供的服务实现类
 */
public class HRCSService implements IHRCSService {

    /**
     * 获取提示信息
     */
    public List<String> promptServiceHelper(String pageId, String controlKey) {
        return PromptServiceHelper.controlGetPromptContent(pageId, controlKey);
    }

    /**
     * 查询提示信息，按照显示文本
     */
    public List<String> queryPromptContent(String pageId, String controlKey, DynamicObject dataModel) {
        return PromptServiceHelper.queryPromptContent(pageId, controlKey, dataModel);
    }

    /**
     * 查询提示信息，按照显示文本
     */
    public Map<String, Map<String, Set<String>>> queryPromptContent(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap) {
        return PromptServiceHelper.queryPromptContent(controlMap, dataModelMap);
    }

    /**
     * 根据页面、控件、数据，查询所有提示项，返回提示项ID和显示内容
     */
    public Map<Long, String> queryPromptIdAndContent(String pageId, String controlKey, DynamicObject dataModel) {
        return PromptServiceHelper.queryPromptIdAndContent(pageId, controlKey, dataModel);
    }

    /**
     * 查询提示信息，按照显示文本
     */
    public List<String> queryPromptForString(String pageId, String controlKey, DynamicObject dataModel) {
        return PromptServiceHelper.queryPromptForString(pageId, controlKey, dataModel);
    }

    /**
     * 查询提示信息，按照显示文本
     */
    public Map<String, Map<String, Set<String>>> queryPromptForString(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap) {
        return PromptServiceHelper.queryPromptForString(controlMap, dataModelMap);
    }

    /**
     * 查询提示信息
     */
    public DynamicObject getPromptContent(Long promptId) {
        return PromptServiceHelper.getPromptContent(promptId);
    }

    /**
     * 判断提示内容是否存在
     */
    public boolean isExists(Long promptId) {
        return PromptServiceHelper.isExists(promptId);
    }

    /**
     * 加载提示内容对象
     */
    public DynamicObject getPrompt(String number) {
        return PromptServiceHelper.getPrompt(number);
    }

    /**
     * 加载提示内容对象
     */
    public DynamicObject[] getPrompts(List<Long> promptPks) {
        return PromptServiceHelper.getPrompts(promptPks);
    }

    /**
     * 加载提示内容,以文本格式返回
     */
    public String getContent(Long promptId) {
        return PromptServiceHelper.getContent(promptId);
    }

    /**
     * 加载提示内容,同时以文本和网页格式返回
     */
    public Map<String, String> getContentAndHtml(Long promptId) {
        return PromptServiceHelper.getContentAndHtml(promptId);
    }

    /**
     * 根据传入类型返回自定义变量的值
     *
     * 只单纯为测试，没有业务意义
     */
    public String testDiyVar(String type) {
        String diyVar = "";
        // Objects.equals keeps a null type from throwing; null, or any code other than "1", falls
        // through to the empty string.
        if (Objects.equals(type, "1")) {
            diyVar = "2021-12-29";
        }
        return diyVar;
    }

    /**
     * 面向消息中心的业务接口
     *
     * 只单纯为测试
     */
    public HRMServiceResult test(DynamicObject msg) {
        // 保存测试单据
        HRMServiceResult hrmServiceResult = new HRMServiceResult();
        // The message is saved first, so the success result below is built only if the save
        // returns without throwing.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgcentertest");
        DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
        // The incoming message's values are copied into an empty hrcs_msgcentertest object, and
        // that object is what gets saved.
        HRDynamicObjectUtils.copy(msg, dynamicObject);
        helper.saveOne(dynamicObject);

        // 生成消费结果
        hrmServiceResult.setReturnCode("success");
        MsgCenterResult returnData = new MsgCenterResult();
        // The handle status "1" and the consume message are fixed, so the result reports success
        // whatever the message contains.
        returnData.setHandleStatus("1");
        returnData.setConsumeMsg("Business_Handle_Success");
        hrmServiceResult.setReturnData(returnData);
        return hrmServiceResult;
    }

    /**
     * 任务中心业务接口单据保存逻辑
     */
    public void testTask(DynamicObject msg) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_taskdemo");
        String number = msg.getString("number");
        String msgSubNo = msg.getString("msgsubno");
        String msgApp = msg.getString("msgapp");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        // The app and cloud ids carried in the message are looked up as records holding only id
        // and number. Those records are then set as references on each of the three tasks.
        DynamicObject app = serviceHelper.queryOne("id,number", new QFilter("id", "=", msgApp));
        String msgCloud = msg.getString("msgcloud");
        HRBaseServiceHelper serviceHelper2 = new HRBaseServiceHelper("bos_devportal_bizcloud");
        DynamicObject cloud = serviceHelper2.queryOne("id,number", new QFilter("id", "=", msgCloud));
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        ORM orm = ORM.create();
        // Only one id is generated; the three tasks take id, id + 1 and id + 2, so their ids are
        // consecutive.
        long id = orm.genLongId("hrcs_taskdemo");
        for (int i = 0; i < 3; i++) {
            DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
            dynamicObject.set("id", id + i);
            // Number and name get the loop index appended, so number "B" gives "B0", "B1" and
            // "B2". Batchno keeps the bare number, shared by all three tasks.
            dynamicObject.set("number", number + i);
            dynamicObject.set("name", number + i);
            dynamicObject.set("batchno", number);
            dynamicObject.set("bizappid", app);
            dynamicObject.set("bizcloud", cloud);
            dynamicObject.set("businesstag", msgSubNo);
            dynamicObject.set("taskstatus", "B");
            dynamicObjects.add(dynamicObject);
        }
        // Parent links can only be set once all three objects exist. Task 1 points to task 0, and
        // task 2 points to both task 0 and task 1.
        DynamicObjectCollection parent1s = dynamicObjects.get(1).getDynamicObjectCollection("parent");
        parent1s.addNew().set("fbasedataid", dynamicObjects.get(0));
        DynamicObjectCollection parent2s = dynamicObjects.get(2).getDynamicObjectCollection("parent");
        parent2s.addNew().set("fbasedataid", dynamicObjects.get(0));
        parent2s.addNew().set("fbasedataid", dynamicObjects.get(1));
        // All three tasks and their parent entries go out in a single save call, so each
        // referenced parent is saved together with the tasks that point to it.
        helper.save(dynamicObjects);
    }

}
