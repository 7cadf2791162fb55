/*
 * Loads early-warning scheme records, their message configurations and their message table rows
 * through entity helpers, and works out which query field aliases a scheme references. Aliases
 * come from two places: the rule values of conditions in the scheme's base condition JSON, and
 * [#alias] markers in the message title, body and conclusion. getSceneRelSchemeNames combines both
 * checks for each scheme of a scene. The message check matches markers against the scene's
 * assembled query fields, and it runs only when the base condition references nothing. Every
 * method is static and uses the helpers held in the class fields.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeBaseConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnBaseConditionReturnVo;

/**
 * 预警方案服务
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSchemeService implements WarnSchemeFieldConstants, WarnSchemeBaseConditionConstants {

	private static final Log LOGGER = LogFactory.getLog(WarnSchemeService.class);

	/**
	 * Each helper is bound to one entity name and shared by all calls; loads here go through these
	 * instances, while queryMsgTableCollection builds its own helper for the message table entity.
	 */
	private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hrcs_warnscheme");

	private static final HRBaseServiceHelper MSG_CONF_HELPER = new HRBaseServiceHelper("hrcs_warnmsgconf");

	private static final HRBaseServiceHelper MSG_TABLE_HELPER = new HRBaseServiceHelper("hrcs_warnmsgtable");

	/**
	 * 获取场景所有引用方案
	 *
	 * @param sceneId 预警场景id
	 * @return 预警方案信息
	 */

	public static  DynamicObject[] getSceneRefSchemeDys(Object sceneId) {
		return SCHEME_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("warnscene","=",sceneId)});
	}

	/**
	 * 获取方案所有消息配置
	 *
	 * @param schemeIds 方案id数组
	 * @return 方案消息配置
	 */
	public static DynamicObject[] getSchemeMsgConfDys(Object[] schemeIds) {
		return MSG_CONF_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("sourceid","in",schemeIds)});
	}

	/**
	 * 获取方案消息表格配置，按字段序号排序
	 *
	 * @param schemeId 方案id
	 * @return 方案消息表格配置
	 */
	public static List<DynamicObject> getSchemeMsgTableDyList(Object schemeId) {
		DynamicObject[] msgTableDys = MSG_TABLE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("sourceid","=",schemeId)});
		if(msgTableDys== null){
			return Collections.emptyList();
		}
		// Rows are ordered by fieldseq ascending, so loaded values 3, 1, 2 come back as 1, 2, 3;
		// rows with equal fieldseq keep their load order because sorting an ordered stream is
		// stable.
		return Arrays.stream(msgTableDys).sorted(Comparator.comparingInt(x->x.getInt("fieldseq"))).collect(Collectors.toList());
	}


	/**
	 * 获取场景关联方案名称
	 *
	 * @param sceneId 预警场景id
	 * @return 关联方案名称
	 */
	public static List<String> getSceneRelSchemeNames(Object sceneId) {
		DynamicObject[] schemeDys = getSceneRefSchemeDys(sceneId);
		List<String> schemeNames = Lists.newArrayListWithExpectedSize(schemeDys.length);
		for (DynamicObject schemeDy : schemeDys) {
			// The base condition is checked first because it needs no further loading; the message
			// check loads a configuration and the scene's query fields for each scheme.
			Set<String> schemeDyBCRefFieldAlias = getSchemeDyBCRefFieldAlias(schemeDy);
			if (!schemeDyBCRefFieldAlias.isEmpty()) {
				schemeNames.add(schemeDy.getString("name"));
				continue;
			}
			if(isSchemeDyMsgRefFieldAlias(schemeDy)){
				schemeNames.add(schemeDy.getString("name"));
			}
		}

		return schemeNames;
	}

	/**
	 * 解析方案中基本条件引用过的查询项字段别名集合
	 * @param schemeDy 方案dy
	 * @return 字段别名set
	 */
	public static Set<String> getSchemeDyBCRefFieldAlias(DynamicObject schemeDy) {
		//估算值给16
		Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
		//解析基本条件中的值，取出被引用的字段别名
		String baseConditionStr = schemeDy.getString("basecondition");
		if (HRStringUtils.isNotEmpty(baseConditionStr)) {
			// The stored JSON is turned into the return VO, whose condition list supplies the
			// aliases.
			WarnBaseConditionReturnVo baseConditionInfo =  SerializationUtils.fromJsonString(baseConditionStr, WarnBaseConditionReturnVo.class);
			List<WarnBaseConditionBo> baseConditionBos = baseConditionInfo.getBaseConditionBos();
			if (CollectionUtils.isNotEmpty(baseConditionBos)) {
				//循环方案中的所有基本条件，取出规则值作为字段别名
				for (WarnBaseConditionBo conditionBo : baseConditionBos) {
					//判断指标值不可以为空
					if (HRStringUtils.isNotEmpty(conditionBo.getSelectValue())) {
						// The rule value is taken as the alias only when the condition has a
						// non-empty select value; equal rule values collapse into one set entry.
						refFieldAlias.add(conditionBo.getRuleValue());
					}
				}
			}
		}
		return refFieldAlias;
	}

	/**
	 * 解析方案预警消息配置中引用过的查询项字段别名集合
	 * @param  msgConfDy 消息配置dy
	 * @return 字段别名set
	 */
	public static Set<String> getMsgConfigRefFieldAlias(DynamicObject msgConfDy) {
		//估算值给16
		Set<String> refFieldAliasSet = Sets.newHashSetWithExpectedSize(16);

		//消息配置为空时返回空集合
		if (msgConfDy == null) {
			return refFieldAliasSet;
		}
		//所有字段取出。然后取出包含字段的值
		refFieldAliasSet.addAll(getTextRefQueryField(msgConfDy.getString("msgtitle")));
		refFieldAliasSet.addAll(getTextRefQueryField(msgConfDy.getString("msgmain")));
		refFieldAliasSet.addAll(getTextRefQueryField(msgConfDy.getString("msgconclusion")));
		return refFieldAliasSet;
	}


	/**
	 * Source id and source type always filter the rows, and channel filters them only when it is
	 * not blank; only the five listed fields are read, ordered by fieldseq ascending.
	 */
	public static DynamicObject[] queryMsgTableCollection(Long sourceId, String sourceType,String channel) {
		QFilter qFilter = new QFilter("sourceid", "=", sourceId);
		QFilter qFilterType = new QFilter("sourcetype", "=", sourceType);
		if(StringUtils.isNotBlank(channel)){
			QFilter qFilterChannel = new QFilter("channel","=",channel);
			return new HRBaseServiceHelper("hrcs_warnmsgtable").query("channel,localeid,titleline,dataline,seqrule", new QFilter[] { qFilter, qFilterType,qFilterChannel }, "fieldseq ASC");
		}else{
			return new HRBaseServiceHelper("hrcs_warnmsgtable").query("channel,localeid,titleline,dataline,seqrule", new QFilter[] { qFilter, qFilterType }, "fieldseq ASC");
		}
	}

	/**
	 * 判断方案消息配置是否引用了场景查询字段
	 *
	 * @param schemeDy 方案dy
	 * @return 是否引用
	 */
	private static boolean isSchemeDyMsgRefFieldAlias(DynamicObject schemeDy) {
		//先查出消息配置
		DynamicObject msgConfDy = MSG_CONF_HELPER.loadDynamicObject(new QFilter("sourceid","=",schemeDy.getPkValue()));
		//所有字段取出。然后取出包含字段的值
		List<WarnQueryFieldBo> queryFieldBos = WarningSceneService.getInstance().queryAllQueryFieldsAndAssemble(schemeDy.getDynamicObject("warnscene"));
		// Only the aliases of the assembled query fields are kept, as the set that message markers
		// are matched against.
		Set<String> fieldAliasSet = queryFieldBos.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet());
		if (msgConfDy != null) {

			String msgTitle = msgConfDy.getString("msgtitle");
			String msgMain = msgConfDy.getString("msgmain");
			String msgConclusion = msgConfDy.getString("msgconclusion");
			// Texts are tested in the order title, body, conclusion, and the first match returns
			// true without parsing the rest.
			if(checkTextHasQueryField(msgTitle,fieldAliasSet)){
				return true;
			}
			if(checkTextHasQueryField(msgMain,fieldAliasSet)){
				return true;
			}
			return checkTextHasQueryField(msgConclusion,fieldAliasSet);
		}
		return false;
	}

	/**
	 * 判断文本中是否包含查询字段的值
	 * @param text  要判定的文本s
	 * @param fieldAliasSet  查询字段别名集合
	 * @return 是否包含
	 */
	private static boolean checkTextHasQueryField(String text,Set<String> fieldAliasSet){
		// An empty alias set can match nothing, so the text is not parsed.
		if(HRStringUtils.isEmpty(text) || fieldAliasSet.isEmpty()){
			return false;
		}
		Set<String> textRefQueryField = getTextRefQueryField(text);
		for (String queryFieldAlias : textRefQueryField) {
			if(fieldAliasSet.contains(queryFieldAlias)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 解析文本中以[#...]形式引用的查询字段
	 * @param text  要判定的文本s
	 * @return 字段别名集合
	 */
	private static Set<String> getTextRefQueryField(String text) {
		Set<String> refQueryFields = Sets.newHashSetWithExpectedSize(0);
		if(HRStringUtils.isEmpty(text)){
			return refQueryFields;
		}
		StringBuilder fieldBuilder = new StringBuilder();
		// findLeftBracket and leftBracketIndex track the latest "[" seen outside a field;
		// findAllLeftKey is true while characters after a "[#" are being collected.
		boolean findLeftBracket = false;
		boolean findAllLeftKey = false;
		int leftBracketIndex = 0;

		for (int index = 0; index < text.length(); index++) {
			char charValue = text.charAt(index);
			// Outside a field, the latest "[" is recorded. Brackets inside a field are neither
			// recorded nor appended to the alias being collected.
			if (charValue == '['){
				if(!findAllLeftKey) {
					findLeftBracket = true;
					leftBracketIndex = index;
				}
				continue;
			}
			if(charValue =='#'){
				// "#" opens a field only when it directly follows the recorded "[": in "[#name]"
				// the "[" is at 0 and the "#" at 1, so collecting starts; "[ #x]" opens nothing.
				if (findLeftBracket && leftBracketIndex + 1 == index) {
					findAllLeftKey = true;
					continue;
				}
			}
			if (charValue == ']'){
				if(findAllLeftKey){
					findAllLeftKey = false;
					findLeftBracket= false;
					// Closing adds the collected text, so "[#]" adds an empty alias and "[#a#b]"
					// adds "a#b" because a later "#" is not adjacent to a recorded bracket. "[#ab"
					// with no "]" adds nothing. A "]" outside a field is ignored, so "[x]" adds
					// nothing.
					refQueryFields.add(fieldBuilder.toString());
					fieldBuilder = new StringBuilder();
					continue;
				}
			}
			// Only characters inside a field are kept. In "[[#a]" the second "[" replaces the
			// recorded index, giving "a". In "[#a[b]" the inner "[" is dropped, giving "ab".
			if(findAllLeftKey){
				fieldBuilder.append(charValue);
			}
		}
		return refQueryFields;
	}
}
