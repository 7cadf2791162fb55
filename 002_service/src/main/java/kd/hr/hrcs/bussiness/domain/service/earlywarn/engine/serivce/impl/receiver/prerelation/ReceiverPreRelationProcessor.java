/*
 * Entry point for preset and custom relation receivers. parseUsers matches the receiver ids
 * configured for the message against the scene's "entryentity_rc" entries and groups the matches
 * by create mode and relation name. It sends the preset groups to the self, leader and dept leader
 * processors. Each distinct custom relation class goes to an extension service through
 * getReceiverService. All results are appended in that order into one list.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.warn.EarlyWarnContextApi;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.receiver.IReceiverProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.WarnReceiverParamBo;
import kd.hr.hrcs.common.constants.earlywarn.ReceiverCreateMode;
import kd.hr.hrcs.common.constants.earlywarn.ReceiverRelationType;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiverType;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 预制关系及自定义关系接收人处理
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPreRelationProcessor implements IReceiverProcessor {
    private ReceiverPreRelationProcessor(){}
    private volatile static ReceiverPreRelationProcessor service = null;
    /**
     * Lazily created shared instance guarded by double-checked locking on a volatile field.
     */
    public static ReceiverPreRelationProcessor getInstance(){
        if(service == null){
            synchronized (ReceiverPreRelationProcessor.class){
                if(service == null){
                    service = new ReceiverPreRelationProcessor();
                }
            }
        }
        return service;
    }
    @Override
    public List<Long> parseUsers(WarnReceiverParamBo warnReceiverParamBo) {
        //given
        if(warnReceiverParamBo == null){
            return Collections.emptyList();
        }
        WarnMessageReceiverType warnMessageReceiverType = warnReceiverParamBo.getWarnMessageReceiverType();
        if(warnMessageReceiverType == null){
            return Collections.emptyList();
        }
        List<WarnMessageReceiver> warnMessageReceiverList = warnMessageReceiverType.getReceivers();
        EarlyWarnContext earlyWarnContext = warnReceiverParamBo.getContext();
        if(earlyWarnContext == null){
            return Collections.emptyList();
        }
        DynamicObject dyWarnScene = earlyWarnContext.getWarnScene();
        // Receiver ids are kept as strings because groupReceiver compares them with String.valueOf
        // of each entry's Long id.
        Set<String> receiverIds = warnMessageReceiverList.stream().map(r -> r.getId()).collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(receiverIds)){
            return Collections.emptyList();
        }
        // The scene's receiver entries carry createmode, relationname, relationclass and
        // dependfield; with none there is nothing to match.
        DynamicObjectCollection dynamicObjectCollection = dyWarnScene.
                getDynamicObjectCollection("entryentity_rc");
        if(CollectionUtils.isEmpty(warnMessageReceiverList) || dynamicObjectCollection == null
                || dynamicObjectCollection.size() == 0){
            return Collections.emptyList();
        }
        // The query body rows are where the preset processors read the ids of users, persons,
        // employees or depemps.
        List<Row> rowList = warnReceiverParamBo.getContext().getBodyList();
        if (CollectionUtils.isEmpty(rowList)){
            return Collections.emptyList();
        }
        //process result
        List<Long> userResult = Lists.newArrayListWithExpectedSize(10);
        // Keys are the PRE mode joined with a relation type, or the ZDY mode alone. The three
        // preset processors read the same rows, and results are not deduplicated, so a user who is
        // both self and leader appears twice.
        Map<String, List<DynamicObject>> resultMap = groupReceiver(dynamicObjectCollection, receiverIds);
        //self
        userResult.addAll(ReceiverPreSelfProcessor.getInstance().
                parseUsersList(rowList, dyWarnScene, resultMap.get(ReceiverCreateMode.PRE.getMode() +
                        ReceiverRelationType.SELF.getType())));
        //leader
        userResult.addAll(ReceiverPreLeaderProcessor.getInstance().
                parseUsersList(rowList, dyWarnScene, resultMap.get(ReceiverCreateMode.PRE.getMode() +
                        ReceiverRelationType.LEADER.getType())));
        //dept leader
        userResult.addAll(ReceiverPreDeptLeaderProcessor.getInstance().
                parseUsersList(rowList, dyWarnScene, resultMap.get(ReceiverCreateMode.PRE.getMode() +
                        ReceiverRelationType.DEPT_LEADER.getType())));

        // Custom entries all share the single ZDY key, whatever their relation class.
        List<DynamicObject> relationClassEntries = resultMap.get(ReceiverCreateMode.ZDY.getMode());
        if (CollectionUtils.isEmpty(relationClassEntries)){
            return userResult;
        }
        // A set gives each relation class one extension call, even when several configured entries
        // name it.
        Set<String> relationClassSet = relationClassEntries.stream().
                map(dy -> dy.getString("relationclass")).collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(rowList) || dyWarnScene == null || CollectionUtils.isEmpty(relationClassSet)){
            return userResult;
        }
        for (String relationClass : relationClassSet) {
            userResult.addAll(getReceiverService(warnReceiverParamBo.getContext(), relationClass));
        }
        return userResult;
    }

    /**
     * 分组
     * @param dynamicObjectCollection
     * @param receiverIds
     * @return
     */
    private Map<String, List<DynamicObject>> groupReceiver(DynamicObjectCollection dynamicObjectCollection,
                                                           Set<String> receiverIds) {
        // Skips entries without an id or whose id is not among the configured receivers. A PRE
        // entry with an unknown relation name is dropped, and so is any other create mode. For
        // example, receiver ids {"101"} with an entry 101 in PRE mode with relation SELF put that
        // entry under the PRE+SELF key.
        Map<String, List<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject dyEntry : dynamicObjectCollection) {
            Long id = dyEntry.getLong("id");
            if(id == null){
                continue;
            }
            String strID = String.valueOf(id);
            if(!receiverIds.contains(strID)){
                continue;
            }
            String createMode =  (String)dyEntry.get("createmode");
            if(ReceiverCreateMode.PRE.getMode().equals(createMode)){
                String relationName =  (String)dyEntry.get("relationname");
                if(ReceiverRelationType.SELF.getType().equals(relationName)){
                    buildRelationMap(resultMap, dyEntry,
                            ReceiverCreateMode.PRE.getMode() + ReceiverRelationType.SELF.getType());
                } else if(ReceiverRelationType.LEADER.getType().equals(relationName)){
                    buildRelationMap(resultMap, dyEntry,
                            ReceiverCreateMode.PRE.getMode() + ReceiverRelationType.LEADER.getType());
                } else if(ReceiverRelationType.DEPT_LEADER.getType().equals(relationName)){
                    buildRelationMap(resultMap, dyEntry,
                            ReceiverCreateMode.PRE.getMode() + ReceiverRelationType.DEPT_LEADER.getType());
                }
            }else if(ReceiverCreateMode.ZDY.getMode().equals(createMode)){
                buildRelationMap(resultMap, dyEntry, ReceiverCreateMode.ZDY.getMode());
            }
        }
        return resultMap;
    }

    /**
     * 构建map
     * @param resultMap
     * @param dyEntry
     * @param key
     */
    private void buildRelationMap(Map<String, List<DynamicObject>> resultMap,
                                  DynamicObject dyEntry, String key) {
        // Creates the list for a key on first use, so only groups that occur appear in the map.
        List<DynamicObject> dynamicObjectList = resultMap.get(key);
        if(dynamicObjectList == null){
            dynamicObjectList = Lists.newArrayListWithExpectedSize(10);
            resultMap.put(key, dynamicObjectList);
        }
        dynamicObjectList.add(dyEntry);

    }

    /**
     * 调用扩展
     * @param earlyWarnContext
     * @param relationClass
     * @return
     */
    public List<Long> getReceiverService(EarlyWarnContext earlyWarnContext, String relationClass) {
        // relationClass must be exactly "appId.serviceName". "hr.Svc" splits into two parts and is
        // used; "a.b.c" gives three parts and "a" or "a." gives one, so these return empty.
        if(StringUtils.isBlank(relationClass)){
            return Collections.emptyList();
        }
        String appId = ""; String serviceName = "";
        String[] split = relationClass.split("\\.");
        if(split.length != 2){
            return Collections.emptyList();
        }
        appId = split[0];
        serviceName = split[1];
        if(StringUtils.isBlank(appId) || StringUtils.isBlank(serviceName)){
            return Collections.emptyList();
        }
        WarningSceneService sceneService = WarningSceneService.getInstance();
        // The cloud number of the app is needed to address its service in either call below.
        String cloudNmuByAppNum = sceneService.getCloudNmuByAppNum(appId);
        // The extension receives the scheme, scene, log id, entities, query fields, body rows and
        // total wrapped in one EarlyWarnContextApi.
        EarlyWarnContextApi earlyWarnContextApi = new EarlyWarnContextApi(
                earlyWarnContext.getWarnScheme(),
                earlyWarnContext.getWarnScene(),
                earlyWarnContext.getEarlyWarnLogId(),
                earlyWarnContext.getWarnEntityList(),
                earlyWarnContext.getQueryFieldList(),
                earlyWarnContext.getBodyList(),
                earlyWarnContext.getTotal());
        // When isKingdeeIsv is false the call goes through invokeService, otherwise through
        // invokeBizService. Both call getReceiverIds with the context wrapper, and the result is
        // cast to a list of user ids.
        if(!sceneService.isKingdeeIsv(appId)){
            return (List<Long>) HRMServiceHelper.invokeService(cloudNmuByAppNum, appId,
                    serviceName, "getReceiverIds", new Object[]{earlyWarnContextApi});
        }
        return (List<Long>) HRMServiceHelper.invokeBizService(cloudNmuByAppNum, appId,
                serviceName, "getReceiverIds", new Object[]{earlyWarnContextApi});
    }
}
