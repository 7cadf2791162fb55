/*
 * Evaluates a stored formula to produce the values of one dynamic-permission rule parameter. It
 * reads the formula record and groups the calculation items the formula depends on by publisher
 * data source. It then collects candidate values per source: form sources read from the changed
 * bill, and API sources read from a microservice call. The sources are combined by Cartesian
 * product into parameter rows, each item gets a typed description, and referenced functions are
 * attached. The formula engine then runs over every row. Item keys are built and parsed in the
 * same "id<sourceId>_<key>" form, with dots in the key stored as "$".
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaDataSourceServiceHelper;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.ChgInfoResult;
import kd.hr.hrcs.common.model.perm.dyna.DynaApiInParam;
import kd.hr.hrcs.common.model.perm.dyna.DynaApiInfo;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaPublisherDs;

import org.apache.commons.collections4.CollectionUtils;

@ExcludeFromJacocoGeneratedReport
public class DynaFormulaService {

  private static final Log LOGGER = LogFactory.getLog(DynaFormulaService.class);

  /**
   * Returns null when the formula id has no record. Otherwise it returns one single-entry map per
   * evaluated parameter row, keyed by ruleParamId as a string. The context supplies the changed
   * bill and its source entity, while personInfo and depId only feed API input values.
   */
  public static List<Map<String, Object>> calRuleParamVal(DynaPermConsumeContext context,
                                                          Long ruleParamId,
                                                          Long formulaId,
                                                          PersonInfo personInfo, Long depId) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaformula");
    DynamicObject formulaDyna = helper.queryOne("id,name,executeexp,dependentcalitem,dependentcalitemforfunc,dependentfunc,resultitemuniquecode,resultitemdatatype", formulaId);
    if (Objects.isNull(formulaDyna)) {
      LOGGER.info("DynaPermMsgConsumer formulaId not exist,formulaId:{}", formulaId);
      return null;
    }

    // Maps each publisher data source id to the set of property keys the formula needs from it. A
    // set means a key named twice is fetched once.
    Map<Long, Set<String>> dependentCalItemMap = Maps.newHashMapWithExpectedSize(16);
    String dependentCalItemStr = formulaDyna.getString("dependentcalitem");
    if (HRStringUtils.isNotEmpty(dependentCalItemStr)) {
      // Each entry skips its first two characters and reads the source id up to the first
      // underscore, then the key after it. For example, "id123_org$name" gives source 123 and key
      // "org.name", the reverse of buildCalItemKey.
      String[] dependentCalItemArr = dependentCalItemStr.split(",");
      for (String dependentCalItem : dependentCalItemArr) {
        int splitPos = dependentCalItem.indexOf("_");
        Long publisherDsId = Long.parseLong(dependentCalItem.substring(2, splitPos));
        // getOrDefault hands back a fresh set for a new source, so the put below is what stores
        // it.
        Set<String> outParams = dependentCalItemMap.getOrDefault(publisherDsId, Sets.newHashSetWithExpectedSize(16));
        String oriPropKey = dependentCalItem.substring(splitPos + 1);
        String propKey = oriPropKey.replace("$", ".");
        outParams.add(propKey);
        dependentCalItemMap.put(publisherDsId, outParams);
      }
    }
    // Items the formula's functions depend on are parsed the same way and merged into the same
    // map. A key listed in both places is therefore collected once.
    String dependentCalItemForFuncStr = formulaDyna.getString("dependentcalitemforfunc");
    if (HRStringUtils.isNotEmpty(dependentCalItemForFuncStr)) {
      String[] dependentCalItemForFuncArr = dependentCalItemForFuncStr.split(",");
      for (String dependentCalItem : dependentCalItemForFuncArr) {
        int splitPos = dependentCalItem.indexOf("_");
        Long publisherDsId = Long.parseLong(dependentCalItem.substring(2, splitPos));
        Set<String> outParams = dependentCalItemMap.getOrDefault(publisherDsId, Sets.newHashSetWithExpectedSize(16));
        String oriPropKey = dependentCalItem.substring(splitPos + 1);
        String propKey = oriPropKey.replace("$", ".");
        outParams.add(propKey);
        dependentCalItemMap.put(publisherDsId, outParams);
      }
    }
    Set<Long> publisherDsIds = dependentCalItemMap.keySet();
    Map<Long, DynaApiInfo> apiInfoMap = DynaPermCommonService.getApiInParamInfoByPublisherDs(publisherDsIds);
    Map<Long, DynaPublisherDs> publisherDsMap = DynaPermCommonService.getPublisherDsByIds(publisherDsIds);

    // The bill's source entity decides which form sources can take values from the changed bill.
    String billEntityNumber = context.getChgInfoResult().getBillSource();
    DynamicObject billDyna = context.getBillDyna();
    // Holds one list of candidate rows per data source, in the order the sources are visited; the
    // Cartesian product below combines these lists.
    List<List<Map<String, Object>>> formulaParamValueResult = Lists.newArrayListWithExpectedSize(16);
    for (Map.Entry<Long, Set<String>> dependentCalItemEntry : dependentCalItemMap.entrySet()) {
      Long publisherDsId = dependentCalItemEntry.getKey();
      Set<String> outParams = dependentCalItemEntry.getValue();
      List<Map<String, Object>> formulaParamValueList = Lists.newArrayListWithExpectedSize(16);
      DynaPublisherDs dynaPublisherDs = publisherDsMap.get(publisherDsId);
      // 判断是否为表单
      if (HRStringUtils.equals(dynaPublisherDs.getSourceClassify(), "1")) {
        // 通过formNumber取出该表单对应的所有字段的column解析
        getFieldCloumnMapByFormNumber(dynaPublisherDs.getEntityNumber());
        // A form source always contributes exactly one row. Keys belonging to a form other than
        // the changed bill get null values.
        Map<String, Object> formulaParamValue = Maps.newHashMapWithExpectedSize(16);
        for (String outParam : outParams) {
          String calItemKey = buildCalItemKey(publisherDsId, outParam);
          // 如果为当前变更的单据
          if (HRStringUtils.equals(billEntityNumber, dynaPublisherDs.getEntityNumber())) {
            // billDyna,根据outParam取值，放到paramVal
            Object paramValue = billDyna.get(outParam);
            formulaParamValue.put(calItemKey, paramValue);
          } else {
            // 如果不是当前变更的单据
            formulaParamValue.put(calItemKey, null);
          }
        }
        // A one-element list leaves the row count of the Cartesian product unchanged.
        formulaParamValueList.add(formulaParamValue);
        formulaParamValueResult.add(formulaParamValueList);
      } else if (HRStringUtils.equals(dynaPublisherDs.getSourceClassify(), "2")) {
        DynaApiInfo apiInfo = apiInfoMap.get(publisherDsId);
        // Type "1" below overrides these with fixed cloud and app numbers.
        String cloudNumber = apiInfo.getCloudNumber().toLowerCase(Locale.ROOT);
        String appNumber = apiInfo.getAppNumber();
        List<Object> invokeParams = Lists.newArrayListWithExpectedSize(16);
        ChgInfoResult chgInfoResult = context.getChgInfoResult();
        // Type "2" passes one positional argument per input parameter, in the order the API info
        // lists them.
        if (HRStringUtils.equals(apiInfo.getType(), "2")) {
          for (DynaApiInParam apiInParam : apiInfo.getApiInParams()) {
            invokeParams.add(DynaPermCommonService.getApiInParamValueByFieldKey(apiInParam, chgInfoResult,
                    personInfo, depId));
          }
        } else if (HRStringUtils.equals(apiInfo.getType(), "1")) {
          // Type "1" ANDs an equality filter on each input field key and passes the API source id,
          // that filter and an empty string. With no input parameters the filter stays null.
          cloudNumber = "hrmp";
          appNumber = "hrcs";
          QFilter resultQFilter = null;
          for (DynaApiInParam apiInParam : apiInfo.getApiInParams()) {
            Object paramValue = DynaPermCommonService.getApiInParamValueByFieldKey(apiInParam, chgInfoResult,
                    personInfo, depId);
            QFilter qFilter = new QFilter(apiInParam.getInputFieldKey(), "=", paramValue);
            if (resultQFilter == null) {
              resultQFilter = qFilter;
            } else {
              resultQFilter = resultQFilter.and(qFilter);
            }
          }
          invokeParams.add(apiInfo.getApiSourceId());
          invokeParams.add(resultQFilter);
          invokeParams.add("");
        }
        LOGGER.info("DynaPermMsgConsumer DynaFormulaService.buildSingleMatchBizData ready to invokeBizService coludNumber:{},appNumber:{},serviceClass:{},method:{},params:{}", cloudNumber, appNumber, apiInfo.getServiceClass(), apiInfo.getMethod(), invokeParams);
        Object mserviceResult = DynaPermCommonService.invokeMservice(cloudNumber, appNumber, apiInfo,
                invokeParams.toArray());
        /*
          mserviceResult返回的是两种格式：
          1.返回的是一个List<Map<String,Object>>。类似如下：
          [{"id":1054939, "person": "1052380"}, {"id": 1054937, "person": "1052379"}, {"id": 1054938, "person": "1052380"}]
          2.返回的是一个Map<String,Object>，如下：
          {"id":1054939}
         */
        LOGGER.info("DynaPermMsgConsumer DynaFormulaService.buildSingleMatchBizData invokeBizService result coludNumber:{},appNumber:{},serviceClass:{},method:{},mserviceResult:{}", cloudNumber, appNumber, apiInfo.getServiceClass(), apiInfo.getMethod(), mserviceResult);
        // If the call returns neither a List nor a Map, for example null, this list stays empty.
        // The Cartesian product is then empty, so no rows are evaluated and an empty list is
        // returned.
        List<Map<String, Object>> ruleParamVals = Lists.newArrayListWithExpectedSize(16);
        if (mserviceResult instanceof List) {
          List<Map<String, Object>> mserviceResultList = (List<Map<String, Object>>) mserviceResult;
          // The list is filtered before conversion, so only the remaining records become rows.
          mserviceResultList = DynaPermCommonService.trimBusinessStatus(mserviceResultList);
          LOGGER.info("DynaPermMsgConsumer DynaFormulaService.buildSingleMatchBizData after trimBusinessStatus,mserviceResult:{}", mserviceResultList);
          // 接口返回的每条记录转换为一组计算项取值
          for (Map<String, Object> mserviceMap : mserviceResultList) {
            Map<String, Object> paramValMap = Maps.newHashMapWithExpectedSize(16);
            for (String outParam : outParams) {
              String calItemKey = buildCalItemKey(publisherDsId, outParam);
              // A key missing from a record is stored as null rather than left out.
              paramValMap.put(calItemKey, mserviceMap.get(outParam));
            }
            ruleParamVals.add(paramValMap);
          }
        } else if (mserviceResult instanceof Map) {
          Map<String, Object> mserviceResultMap = (Map<String, Object>) mserviceResult;
          Map<String, Object> paramValMap = Maps.newHashMapWithExpectedSize(16);
          for (String outParam : outParams) {
            String calItemKey = buildCalItemKey(publisherDsId, outParam);
            paramValMap.put(calItemKey, mserviceResultMap.get(outParam));
          }
          // A single Map result becomes a one-row list, treated like a List with one record.
          ruleParamVals.add(paramValMap);
        }
        formulaParamValueResult.add(ruleParamVals);
      }
    }
    List<Map<String, Object>> matchRuleDataParam = Lists.newArrayListWithExpectedSize(16);
    // 各数据源取值集合的笛卡尔积，每个组合合并为一行参数
    List<List<Map<String, Object>>> cartesianList = Lists.cartesianProduct(formulaParamValueResult);
    for (List<Map<String, Object>> cartesian : cartesianList) {
      if (CollectionUtils.isNotEmpty(cartesian)) {
        Map<String, Object> rowDataMap = Maps.newHashMapWithExpectedSize(cartesian.size());
        for (Map<String, Object> map : cartesian) {
          rowDataMap.putAll(map);
        }
        matchRuleDataParam.add(rowDataMap);
      }
    }
    CalAllParamVO paramVO = new CalAllParamVO();
    Map<String, Map<String, Object>> paramIdToParamMap = Maps.newHashMapWithExpectedSize(16);
    // Row ids are "param_0", "param_1" and so on by index. The list built further down repeats
    // them so that calc evaluates every row.
    for (int idx = 0; idx < matchRuleDataParam.size(); idx++) {
      paramIdToParamMap.put("param_" + idx, matchRuleDataParam.get(idx));
    }
    paramVO.setParamIdToParamMap(paramIdToParamMap);
    Map<String, CalItemVO> uniqueCodeCalItemMap = Maps.newHashMapWithExpectedSize(16);
    String resultItemUniqueCode = formulaDyna.getString("resultitemuniquecode");
    String resultItemDataType = formulaDyna.getString("resultitemdatatype");
    // The result item is registered under its unique code, and the same code reads the value back
    // out of each calculation result.
    CalItemVO resultCalItemVO = new CalItemVO();
    resultCalItemVO.setId(resultItemUniqueCode);
    resultCalItemVO.setName(resultItemUniqueCode);
    resultCalItemVO.setDataType(DataTypeEnum.getDataType(resultItemDataType));
    resultCalItemVO.setUniqueCode(resultItemUniqueCode);
    uniqueCodeCalItemMap.put(resultItemUniqueCode, resultCalItemVO);
    // 获取所有动态数据源，多个publisherDs的情况
    HRBaseServiceHelper apiHelper = new HRBaseServiceHelper("hrcs_apideploy");
    // Collects the API source id of every publisher source, including form sources, for one
    // batched query of output field metadata.
    List<Long> apiSourceIds = Lists.newArrayListWithExpectedSize(16);
    for (Map.Entry<Long, DynaPublisherDs> entry : publisherDsMap.entrySet()) {
      apiSourceIds.add(entry.getValue().getApiSourceId());
    }
    DynamicObject[] apiDynaArr = apiHelper.query("id,type,outputentryentity.outputfieldkey,outputentryentity.outputfieldtype,outputentryentity.outputfieldname", new QFilter[]{new QFilter("id", "in", apiSourceIds)});
    Map<Long, DynamicObject> apiDynaMap = Maps.newHashMapWithExpectedSize(16);
    for (DynamicObject apiDyna : apiDynaArr) {
      apiDynaMap.put(apiDyna.getLong("id"), apiDyna);
    }
    // A second pass over the same sources describes each item's name and data type for the formula
    // engine.
    for (Map.Entry<Long, Set<String>> dependentCalItemEntry : dependentCalItemMap.entrySet()) {
      Long publisherDsId = dependentCalItemEntry.getKey();
      Set<String> outParams = dependentCalItemEntry.getValue();
      DynaPublisherDs dynaPublisherDs = publisherDsMap.get(publisherDsId);
      if (HRStringUtils.equals(dynaPublisherDs.getSourceClassify(), "1")) {
        // 获取表单的字段解析信息，因为需要拿到字段类型信息，而不是单单的字段名称而已
        Map<String, Map<String, String>> fieldInfoMap = getFieldCloumnMapByFormNumber(dynaPublisherDs.getEntityNumber());
        for (String outParam : outParams) {
          String calItemKey = buildCalItemKey(publisherDsId, outParam);
          Map<String, String> fieldInfo = fieldInfoMap.get(outParam);
          CalItemVO calItemVO = new CalItemVO();
          calItemVO.setId(calItemKey);
          calItemVO.setName(fieldInfo.get("name"));
          DataTypeEnum dataTypeEnum = DynaDataSourceServiceHelper.getDataTypeEnum(fieldInfo.get("type"));
          // Items whose type maps to no DataTypeEnum are not registered, though their values
          // remain in the parameter rows.
          if (dataTypeEnum == null) {
            continue;
          }
          calItemVO.setDataType(dataTypeEnum);
          // 取值的话都是数据源，没有uniquecode
          calItemVO.setUniqueCode(null);
          uniqueCodeCalItemMap.put(calItemKey, calItemVO);
        }
      } else if (HRStringUtils.equals(dynaPublisherDs.getSourceClassify(), "2")) {
        DynamicObject apiDyna = apiDynaMap.get(dynaPublisherDs.getApiSourceId());
        DynamicObjectCollection outputDynaEntry = apiDyna.getDynamicObjectCollection("outputentryentity");
        for (DynamicObject outputDyna : outputDynaEntry) {
          String outFieldKey = outputDyna.getString("outputfieldkey");
          // Output fields the formula doesn't reference are skipped.
          if (outParams.contains(outFieldKey)) {
            String calItemKey = buildCalItemKey(publisherDsId, outFieldKey);
            // 公式依赖了的output参数才需要放到CalItemVO中，其它的不需要
            CalItemVO calItemVO = new CalItemVO();
            calItemVO.setId(calItemKey);
            calItemVO.setName(outputDyna.getString("outputfieldname"));
            // API output types use a different conversion than form field types.
            DataTypeEnum dataTypeEnum = DynaDataSourceServiceHelper.fieldType2DataTypeEnum(outputDyna.getString("outputfieldtype"));
            if (dataTypeEnum == null) {
              continue;
            }
            calItemVO.setDataType(dataTypeEnum);
            // 取值的话都是数据源，没有uniquecode
            calItemVO.setUniqueCode(null);
            uniqueCodeCalItemMap.put(calItemKey, calItemVO);
          }
        }
      }
    }

    paramVO.setUniqueCodeCalItemMap(uniqueCodeCalItemMap);
    FormulaVO formulaVO = new FormulaVO();
    formulaVO.setName(formulaDyna.getString("name"));
    // The stored execute expression is the code the engine runs; only this one formula is
    // evaluated.
    formulaVO.setExecuteCode(formulaDyna.getString("executeexp"));
    List<FormulaVO> calFormulaList = Lists.newArrayListWithExpectedSize(1);
    calFormulaList.add(formulaVO);
    paramVO.setFormulaVOList(calFormulaList);

    List<FunctionVO> functionVOList = Lists.newArrayListWithExpectedSize(16);
    String dependentFunc = formulaDyna.getString("dependentfunc");
    Set<String> functionUniqueCodes = Sets.newHashSetWithExpectedSize(16);
    if (HRStringUtils.isNotEmpty(dependentFunc)) {
      // Dependent functions are stored as comma-separated unique codes, and the set removes
      // duplicates.
      functionUniqueCodes.addAll(Arrays.asList(dependentFunc.split(",")));
    }
    if (!CollectionUtils.isEmpty(functionUniqueCodes)) {
      // queryfunction
      HRBaseServiceHelper fucHelper = new HRBaseServiceHelper("hrcs_function");
      QFilter uniqueCodeFilter = new QFilter("uniquecode", "in", functionUniqueCodes);
      DynamicObject[] fucArray = fucHelper.query("id,name,funcexp,importentry.importcode", new QFilter[]{uniqueCodeFilter});
      for (DynamicObject fuc : fucArray) {
        functionVOList.add(FunctionVO.getFunctionVO(fuc));
      }
    }
    paramVO.setFunctionVOList(functionVOList);

    List<String> paramIdList = Lists.newArrayListWithExpectedSize(16);
    for (int idx = 0; idx < matchRuleDataParam.size(); idx++) {
      paramIdList.add("param_" + idx);
    }
    List<Map<String, Object>> ruleParamValList = Lists.newArrayListWithExpectedSize(16);
    try {
      LOGGER.info("DynaPermMsgConsumer invoke formula entry,paramIdToParamMap:{}", paramIdToParamMap);
      // Each entry in the returned map yields one output map, so the output order follows the
      // map's iteration order.
      Map<String, CalResultDetailVO> result = DefaultHRMPCalcService.getInstance().calc(paramVO, paramIdList);
      LOGGER.info("DynaPermMsgConsumer invoke formula result:{}", result);
      for (Map.Entry<String, CalResultDetailVO> calResultDetailVOEntry : result.entrySet()) {
        CalResultDetailVO calResultDetailVO = calResultDetailVOEntry.getValue();
        Map<String, CalResultVO> calResultVOMap = calResultDetailVO.getSumResultMap();
        // Only the sum result registered under the formula's result item code is read from each
        // detail.
        CalResultVO calResultVO = calResultVOMap.get(resultItemUniqueCode);
        Object calResultValue = calResultVO.getCalResultValue();
        Map<String, Object> ruleParamValMap = Maps.newHashMapWithExpectedSize(1);
        ruleParamValMap.put(ruleParamId.toString(), calResultValue);
        ruleParamValList.add(ruleParamValMap);
      }
    } catch (Exception ex) {
      // On any exception, a single entry with a null value is appended. Entries added before the
      // failure are kept, so callers can see both.
      Map<String, Object> ruleParamValMap = Maps.newHashMapWithExpectedSize(1);
      ruleParamValMap.put(ruleParamId.toString(), null);
      ruleParamValList.add(ruleParamValMap);
      LOGGER.info("DynaPermMsgConsumer calRuleParamVal error.", ex);
    }
    return ruleParamValList;
  }

  /**
   * 获取字段唯一id
   */
  private static String buildCalItemKey(Long publisherDsId, String outFieldKey) {
    // Dots become "$", so "org.name" from source 123 becomes "id123_org$name", matching the stored
    // dependent-item format.
    outFieldKey = outFieldKey.replace(".", "$");
    return "id" + publisherDsId + "_" + outFieldKey;
  }

  /**
   * 根据表单编码获取字段信息，按字段编码索引
   */
  private static Map<String, Map<String, String>> getFieldCloumnMapByFormNumber(String entityNumber) {
    // Field info is keyed by its "number" entry; if two fields share a number, the later one wins.
    Map<String, Map<String, String>> fieldInfoMap = Maps.newHashMapWithExpectedSize(16);
    List<Map<String, String>> fieldInfos = DynaDataSourceServiceHelper.getFieldCloumnByFormNumber(entityNumber);
    for (Map<String, String> fieldInfo : fieldInfos) {
      fieldInfoMap.put(fieldInfo.get("number"), fieldInfo);
    }
    return fieldInfoMap;
  }
}
