/*
 * Turns the rows of an early-warning query into receiver user ids for one kind of relation.
 * parseUsersList reads the "dependfield" values of the given receiver entries and asks
 * WarningSceneService for the scene's matching query fields. It groups those fields by base data
 * number (user, person, employee or ORG_PERSON), reads each row's value for every field, and
 * passes each group's ids to the matching abstract process method. Subclasses decide how each kind
 * of id becomes user ids; this class only collects and routes. groupFields must run before
 * buildReceiverId, because buildReceiverId overwrites the alias-only entries of that same map with
 * per-row ids.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnPersonEntityNumEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 预制接收人抽象基类
 *    - 定义子类处理算法
 */
@ExcludeFromJacocoGeneratedReport
public abstract class AbstractReceiverPreProcessor {
    /**
     * userId处理
     * @param userIdList
     * @return
     */
    public abstract List<Long> processSysUser(List<Long> userIdList);

    /**
     * 人员id处理
     * @param personIdList
     * @return
     */
    public abstract List<Long> processPerson(List<Long> personIdList);

    /**
     *任职id处理
     * @param employeeIdList
     * @return
     */
    public abstract List<Long> processEmployee(List<Long> employeeIdList);

    /**
     * 兼职id处理
     * @param depempIdList
     * @return
     */
    public abstract List<Long> processDepemp(List<Long> depempIdList);

    /**
     * 获取业务库中的接收人
     * @param rowList
     * @param dyWarnScene
     * @param dyEntries
     * @return
     */
    public List<Long> parseUsersList(List<Row> rowList, DynamicObject dyWarnScene,
                                     List<DynamicObject> dyEntries){
        // Without receiver entries there are no dependfield aliases to look up, so the method
        // returns before building the set or querying the scene.
        if (CollectionUtils.isEmpty(dyEntries)){
            return Collections.emptyList();
        }
        //given
        Set<String> dependFiledSet = dyEntries.stream().map(dy -> dy.getString("dependfield"))
                .collect(Collectors.toSet());
        // Rows are the only source of ids and the scene is needed for the field query, so a
        // missing one of either yields no receivers.
        if (CollectionUtils.isEmpty(rowList) || dyWarnScene == null || CollectionUtils.isEmpty(dyEntries)){
            return Collections.emptyList();
        }
        //select extend field from extend entry
        List<WarnQueryFieldBo> warnQueryFieldBoList =
                WarningSceneService.getInstance().queryAllQueryFieldsByFieldAliasAndAssemble(dyWarnScene,
                        dependFiledSet);
        // None of the dependfield aliases matched a query field of the scene.
        if(CollectionUtils.isEmpty(warnQueryFieldBoList)){
            return Collections.emptyList();
        }
        //to map
        Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField = this.groupFields(warnQueryFieldBoList);
        // The map is empty when every query field was null, lacked a number or alias, or pointed
        // at base data other than the four receiver kinds.
        if(mapEntityNumberField == null || mapEntityNumberField.isEmpty()){
            return Collections.emptyList();
        }
        //prase result
        buildReceiverId(rowList, mapEntityNumberField);

        // Results of all groups are appended in HashMap iteration order and are not deduplicated,
        // so a user reached through both a person field and an employee field appears twice.
        List<Long> userListResult = Lists.newArrayListWithExpectedSize(10);
        for(Map.Entry<String, List<ReceiverFieldResultBo>> entry: mapEntityNumberField.entrySet()){
            String entityNumber = entry.getKey();
            List<ReceiverFieldResultBo> receiverFieldResultBos = entry.getValue();
            if(CollectionUtils.isEmpty(receiverFieldResultBos)){
                continue;
            }
            // Each field result holds the id read from one row; rows without a Long value for a
            // field contribute nothing for it.
            List<Long> idLList = receiverFieldResultBos.stream()
                    .map(bo -> bo.getFiledId())
                    .collect(Collectors.toList());
            // Each map key was set to one of these four entity numbers by groupFields, so exactly
            // one branch runs per group.
            if(WarnPersonEntityNumEnum.USER.getEntityNumber().equals(entityNumber)){
                userListResult.addAll(processSysUser(idLList));
            } else if(WarnPersonEntityNumEnum.PERSON.getEntityNumber().equals(entityNumber)){
                userListResult.addAll(processPerson(idLList));
            } else if(WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber().equals(entityNumber)){
                userListResult.addAll(processEmployee(idLList));
            } else if(WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber().equals(entityNumber)){
                userListResult.addAll(processDepemp(idLList));
            }
        }
        return userListResult;
    }

    /**
     * 分组
     * @param warnQueryFieldBoList
     * @return QueryField entityNumberField
     */
    private Map<String, List<ReceiverFieldResultBo>> groupFields(List<WarnQueryFieldBo> warnQueryFieldBoList) {
        // Builds entity number to alias-only results. For example, user fields "a" and "b" and a
        // person field "c" give {USER:[a, b], PERSON:[c]}, and a field on any other base data is
        // dropped.
        Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField = Maps.newHashMapWithExpectedSize(16);
        for (WarnQueryFieldBo warnQueryFieldBo : warnQueryFieldBoList) {
            if(warnQueryFieldBo == null){
                continue;
            }
            String entityNumber = warnQueryFieldBo.getBaseDataNum();
            String fieldAlias = warnQueryFieldBo.getFieldAlias();
            if(StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldAlias)){
                continue;
            }
            // Each branch passes the enum's own number, which equals entityNumber by the check
            // just made, so all fields of one kind share a single key.
            if(WarnPersonEntityNumEnum.USER.getEntityNumber().equals(entityNumber)){
                buildFieldMap(mapEntityNumberField, fieldAlias, WarnPersonEntityNumEnum.USER.getEntityNumber());
            } else if(WarnPersonEntityNumEnum.PERSON.getEntityNumber().equals(entityNumber)){
                buildFieldMap(mapEntityNumberField, fieldAlias, WarnPersonEntityNumEnum.PERSON.getEntityNumber());
            } else if(WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber().equals(entityNumber)){
                buildFieldMap(mapEntityNumberField, fieldAlias, WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber());
            } else if(WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber().equals(entityNumber)){
                buildFieldMap(mapEntityNumberField, fieldAlias, WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber());
            }
        }
        return mapEntityNumberField;
    }

    /**
     * 构建map
     * @param mapEntityNumberField
     * @param fieldAlias
     * @param key
     */
    private void buildFieldMap(Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField,
                               String fieldAlias, String key) {
        // Creates the list for a key on first use, so only kinds that actually occur become map
        // entries.
        List<ReceiverFieldResultBo> fieldList = mapEntityNumberField.get(key);
        if(fieldList == null){
            fieldList = Lists.newArrayListWithExpectedSize(10);
            mapEntityNumberField.put(key, fieldList);
        }
        // The result carries only the alias here; buildReceiverId later swaps it for results that
        // also hold the row's id.
        ReceiverFieldResultBo receiverFieldResultBo = new ReceiverFieldResultBo();
        receiverFieldResultBo.setFieldAlias(fieldAlias);
        fieldList.add(receiverFieldResultBo);

    }

    /**
     * 构建接收人id
     * @param rowList
     * @param mapEntityNumberField
     */
    private void buildReceiverId(List<Row> rowList, Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField){
        // Each group is replaced by one field result per row and field that holds a Long, so
        // rows with 11 then 22 leave both ids.
        for(Map.Entry<String, List<ReceiverFieldResultBo>> entry: mapEntityNumberField.entrySet()){
            // Rows form the outer loop and fields the inner one, so ids come out row by row. For
            // example, fields [a, b] with rows {a=11, b=null} and {a=22, b=33} give 11, 22, 33.
            List<ReceiverFieldResultBo> rowResultList = Lists.newArrayListWithExpectedSize(10);
            for(Row row:rowList){
                for(ReceiverFieldResultBo receiverFieldResultBo:entry.getValue()){
                    // The query rows must expose a column named by each field alias, since the
                    // alias is the only key used to read the value.
                    Object obj = row.get(receiverFieldResultBo.getFieldAlias());
                    // Non-Long values, including null, add no id.
                    if(obj instanceof Long){
                        Long id = (Long)obj;
                        ReceiverFieldResultBo rowResult = new ReceiverFieldResultBo();
                        rowResult.setFieldAlias(receiverFieldResultBo.getFieldAlias());
                        rowResult.setFiledId(id);
                        rowResultList.add(rowResult);
                    }
                }
            }
            // Replacing the value through the entry does not change the map's structure, so it is
            // allowed while iterating entrySet.
            entry.setValue(rowResultList);
        }
    }
}
