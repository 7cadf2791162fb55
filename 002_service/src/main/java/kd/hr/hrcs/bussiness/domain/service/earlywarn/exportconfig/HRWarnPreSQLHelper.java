/*
 * Builds preset-data SQL scripts for early-warning scenes and schemes and offers them to the user
 * as files. Each public entry point writes a header into a StringBuilder. It then asks
 * PreInsDataScriptBuilder for per-table script maps read through the "hmp" route. It appends each
 * map's "sql" text in a fixed table order and collects any "xml" StringWriter maps. Scheme export
 * also looks up the scenes its schemes reference and appends their scripts after the scheme rows.
 * The finished SQL is saved to the temp file cache as a timestamped .sql file and opened through
 * the list view, followed by one .xml file per collected writer entry.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.exportconfig;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 预警预设sql导出帮助类
 */
@ExcludeFromJacocoGeneratedReport
public class HRWarnPreSQLHelper {

	/**
	 * Line break placed after the header and after every generated script chunk.
	 */
	private static final String STR_WRAP = "\r\n";

	/**
	 * 生成hrwarn预设sql生成
	 *
	 * @param listPlugIn 列表插件
	 * @param idList     id列表
	 */
	public void generateHRWarnScenePreSQLFile(AbstractListPlugin listPlugIn, List<Long> idList) {
		// A null or empty id list returns at once, so no query runs and no file is offered.
		if (idList == null || idList.size() < 1) {
			return;
		}
		// xml长文本列表
		List<Map<String, StringWriter>> xmlFileList = new ArrayList<>(16);
		// sql的默认内容
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("/****** HR WarnScene SQL ******/").append(STR_WRAP);
		generateWarnScenePreSQL(idList, xmlFileList, sqlBuilder);

		// 生成文件
		String isv = ISVService.getISVInfo().getId();
		// Only this one ISV id is shortened to "kd"; any other id is used unchanged as the file
		// name prefix.
		if ("kingdee".equals(isv)) {
			isv = "kd";
		}
		// With isv "kd" this yields "kd_hrcs_warn_scene_initsql__<yyyyMMddHHmmss>.sql". The prefix
		// text ends in an underscore and the format adds another.
		String sqlFileName = String.format("%s_%s_%s.sql", isv, "hrcs_warn_scene_initsql_",
				new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

		// The SQL file is exported before the xml files. Any exception from either step, including
		// the KDException raised inside exportXmlFile, is wrapped again as a downloadFailed
		// KDException carrying the original message.
		try (InputStream ins = new ByteArrayInputStream(sqlBuilder.toString().getBytes(StandardCharsets.UTF_8))) {
			exportFile(listPlugIn, ins, sqlFileName);
			exportXmlFile(listPlugIn, xmlFileList);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
		}
	}

	/**
	 * 生成预警场景sql生成
	 * @param idList     id列表
	 * @param xmlFileList xml文件列表
	 * @param sqlBuilder sql构造器
	 */
	private void generateWarnScenePreSQL(List<Long> idList, List<Map<String, StringWriter>> xmlFileList,
			StringBuilder sqlBuilder) {
		// Appends scene rows, then entity/relation/field rows, then relation-class rows, so the
		// statements in the script follow that order. A map without an "xml" value, such as the
		// hand-built DELETE entry, adds only its SQL.
		List<Map<String, Object>> listSqlMap = generateWarnScenePreSQL(idList);
		for (Map<String, Object> map : listSqlMap) {
			sqlBuilder.append(map.get("sql")).append(STR_WRAP);
			if (map.get("xml") != null) {
				xmlFileList.add((Map<String, StringWriter>) map.get("xml"));
			}
		}

		listSqlMap = generateWarnSceneEntityPreSQL(idList);
		for (Map<String, Object> map : listSqlMap) {
			sqlBuilder.append(map.get("sql")).append(STR_WRAP);
			if (map.get("xml") != null) {
				xmlFileList.add((Map<String, StringWriter>) map.get("xml"));
			}
		}

		listSqlMap = generateWarnSceneRCPreSQL(idList);
		for (Map<String, Object> map : listSqlMap) {
			sqlBuilder.append(map.get("sql")).append(STR_WRAP);
			if (map.get("xml") != null) {
				xmlFileList.add((Map<String, StringWriter>) map.get("xml"));
			}
		}
	}

	/**
	 * 生成hrwarnscheme预设sql生成
	 * @param listPlugIn 列表插件
	 * @param idList     id列表
	 */
	public void generateHRWarnSchemePreSQLFile(AbstractListPlugin listPlugIn, List<Long> idList)
	{
		if (idList == null || idList.size() < 1) {
			return;
		}
		// xml长文本列表
		List<Map<String, StringWriter>> xmlFileList = new ArrayList<>(16);
		// sql的默认内容
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("/****** HR WarnScheme SQL ******/").append(STR_WRAP);
		// Scheme rows are appended first, so they come before any scene rows added further down.
		List<Map<String, Object>> listSqlMap = generateWarnSchemePreSQL(idList);
		for (Map<String, Object> map : listSqlMap) {
			sqlBuilder.append(map.get("sql")).append(STR_WRAP);
			if (map.get("xml") != null) {
				xmlFileList.add((Map<String, StringWriter>) map.get("xml"));
			}
		}

		// The ids are joined directly into the IN list; for example, [1, 2] gives "FID IN (1,2)".
		String splitIds = Joiner.on(",").join(idList);
		String warnSceneSql = "SELECT FWARNSCENEID FROM T_HRCS_WARNSCHEME WHERE FID IN (" + splitIds + ")";
		DataSet warnSceneDataSet = HRDBUtil.queryDataSet("HRWarnPreSQLHelper.generateHRWarnSchemePreSQLFile", DBRoute.of("hmp"),
				warnSceneSql, null);

		List<Long> warnSceneList = new ArrayList<>(10);
		// Each scheme row contributes one scene id. When several schemes share a scene, the id
		// appears more than once, which only repeats it inside the later IN lists.
		while (warnSceneDataSet.hasNext()) {
			Row row = warnSceneDataSet.next();
			warnSceneList.add(row.getLong("FWARNSCENEID"));
		}

		// 导出方案关联的预警场景
		if (warnSceneList.size() != 0) {
			// Writes into the same builder and xml list, so one .sql file holds the schemes
			// followed by their scenes.
			generateWarnScenePreSQL(warnSceneList, xmlFileList, sqlBuilder);
		}

		// 生成文件
		String isv = ISVService.getISVInfo().getId();
		if ("kingdee".equals(isv)) {
			isv = "kd";
		}
		String sqlFileName = String.format("%s_%s_%s.sql", isv, "hrcs_warn_scheme_initsql_",
				new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

		try (InputStream ins = new ByteArrayInputStream(sqlBuilder.toString().getBytes(StandardCharsets.UTF_8))) {
			exportFile(listPlugIn, ins, sqlFileName);
			exportXmlFile(listPlugIn, xmlFileList);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
		}
	}

	/**
	 * 生成预警场景实体信息sql
	 * @param idList id列表
	 * @return 预警场景实体信息sqls
	 */
	private List<Map<String, Object>> generateWarnSceneEntityPreSQL(List<Long> idList) {
		List<Map<String, Object>> listMap = new ArrayList<>(16);
		String splitIds = Joiner.on(",").join(idList);

		// 导出 T_HRCS_WARNSCENEENTITY表数据
		String exportFields = "FID,FWARNSCENEID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENTITYNAME,FLONGNUMBER,"
				+ "FENTITYNUMBER,FENTITYALIAS,FTYPE,FVERSION,FINDEX";
		String whereCondition = "FWARNSCENEID IN (" + splitIds + ")";
		PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
		Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCENEENTITY", exportFields,
				whereCondition, null, null);
		listMap.add(map);

		// 导出 T_HRCS_WARNSCENEENTITY_L表数据
		exportFields = "FPKID,FID,FLOCALEID,FENTITYNAME";
		// Language rows are limited to the zh_CN locale here and in every other _L table below, so
		// rows in other locales are not part of the script.
		whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNSCENEENTITY WHERE FWARNSCENEID IN (" + splitIds + ")) "
				+ "AND FLOCALEID='zh_CN'";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCENEENTITY_L", exportFields, whereCondition, null,
				null);
		listMap.add(map);

		// 导出 T_HRCS_WARNSCENERELATION表数据
		exportFields = "FID,FWARNSCENEID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENTITYID,FJOINTYPE,"
				+ "FJOINENTITYID,FVERSION";
		whereCondition = "FWARNSCENEID IN (" + splitIds + ")";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCENERELATION", exportFields, whereCondition, null,
				null);
		listMap.add(map);

		// 删除 T_HRCS_WARNSCENERELCON表已有数据
		whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNSCENERELATION WHERE FWARNSCENEID IN (" + splitIds + "))";
		map = Maps.newHashMapWithExpectedSize(1);
		// Hand-built entry with only a "sql" key. It sits before the T_HRCS_WARNSCENERELCON
		// insert, so running the script removes the existing condition rows of these scenes'
		// relations before inserting them again.
		String deleteConditionSql = "DELETE FROM T_HRCS_WARNSCENERELCON WHERE " + whereCondition + ";";
		map.put("sql", deleteConditionSql);
		listMap.add(map);

		// 导出 T_HRCS_WARNSCENERELCON表数据
		exportFields = "FENTRYID,FID,FSEQ,FLEFTPROP,FCOMPARETYPE,FRIGHTPROP,FRIGHTPROPTYPE,FRIGHTPROPVAL,FLOGICTYPE";
		// Reuses the relation-based condition from the DELETE, so the delete and the insert cover
		// the same condition rows.
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCENERELCON", exportFields, whereCondition, null,
				null);
		listMap.add(map);

		// 导出 T_HRCS_WARNSCENEFIELD表数据
		exportFields = "FID,FWARNSCENEID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENTITYNUMBER,FFIELDNAME,"
				+ "FFIELDALIAS,FFIELDPATH,FVALUETYPE,FCOMPLEXTYPE,FCONTROLTYPE";
		whereCondition = "FWARNSCENEID IN (" + splitIds + ")";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCENEFIELD", exportFields, whereCondition, null,
				null);
		listMap.add(map);

		// 导出 T_HRCS_WARNSCENEFIELD_L表数据
		exportFields = "FPKID,FID,FLOCALEID,FFIELDNAME";
		whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNSCENEFIELD WHERE FWARNSCENEID IN (" + splitIds + ")) "
				+ "AND FLOCALEID='zh_CN'";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCENEFIELD_L", exportFields, whereCondition,
				null, null);
		listMap.add(map);

		// 导出 T_HRCS_WARNCALFIELD表数据
		exportFields = "FID,FNUMBER,FNAME,FTYPE,FVALUETYPE,FCONTROLTYPE,FEXPR,"
				+ "FVIEWEXPR,FSOURCE,FORDER,FISSELECTED,FCALMETHOD,FHIDEFIELD,FSOURCEID,FCREATORID,"
				+ "FCREATETIME,FMODIFIERID,FMODIFYTIME,FINDEX";
		// Calculated fields are picked by source id plus FSOURCE='warnscene', so only fields tied
		// to the given scenes are exported.
		whereCondition = "FSOURCEID IN (" + splitIds + ") and FSOURCE='warnscene' ";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNCALFIELD", exportFields,
				whereCondition, null, null);
		listMap.add(map);

		// 导出 T_HRPTMC_CALCULATEFIELD_L表数据
		exportFields = "FID,FLOCALEID,FPKID,FNAME";
		// Language rows for the calculated fields come from T_HRPTMC_CALCULATEFIELD_L, matched on
		// the calculated-field FIDs chosen by the same source filter.
		whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNCALFIELD WHERE FSOURCEID IN (" + splitIds + ") and FSOURCE='warnscene')"
				+ " AND FLOCALEID='zh_CN'";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRPTMC_CALCULATEFIELD_L", exportFields, whereCondition,
				null, null);
		listMap.add(map);

		// 导出 T_HRCS_WARNCALREFFIELD表数据
		exportFields = "FENTRYID,FSEQ,FREFTYPE,FREFFIELDALIAS,FREFCALFIELDID,FID";
		// Reference rows are matched through the same calculated-field FID subquery, so they stay
		// consistent with the two exports above.
		whereCondition = "FID IN (SELECT FID FROM T_HRCS_WARNCALFIELD WHERE FSOURCEID IN (" + splitIds + ") and FSOURCE='warnscene')";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNCALREFFIELD", exportFields, whereCondition,
				null, null);
		listMap.add(map);

		return listMap;
	}

	/**
	 * 生成预警场景sql
	 * @param idList id列表
	 * @return 预警场景sqls
	 */
	private List<Map<String, Object>> generateWarnScenePreSQL(List<Long> idList) {
		// Produces four chunks in order: scene rows, their zh_CN language rows, message entry
		// rows, and the language rows of those entries.
		List<Map<String, Object>> listMap = new ArrayList<>(16);

		// 导出 T_HRCS_EARLYWARNSCENE表数据
		String exportFields =
				"FID,FDESCRIPTION,FNUMBER,FNAME,FDATAFILTER,FENABLE,FBIZAPPID,FSTARTDATE,FENDDATE,FREPEATPERIOD,"
						+ "FWEEKDAY,FMONTHDAY,FYEARDAY,FPUSHCHANNEL,FMERGEWAY,FMERGEDIMENSION,FISMERGEMSG,FRECEIVER,FMSGTITLE,"
						+ "FMSGMAIN,FMSGCONTENT,FJUMPHANDLE,FCOMMONCONDITION,FMONITORTIME,FCREATORID,FCREATETIME,FMODIFIERID,"
						+ "FMODIFYTIME,FISSYSPRESET,FVERSION";
		String splitIds = Joiner.on(",").join(idList);
		String whereCondition = "FID IN (" + splitIds + ")";
		PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
		Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_EARLYWARNSCENE", exportFields,
				whereCondition, null, null);
		listMap.add(map);

		// 导出 T_HRCS_EARLYWARNSCENE_L表数据
		String multiLanExportFields = "FLOCALEID,FPKID,FID,FDESCRIPTION,FNAME";
		String paramWhereCondition = "FID IN (" + splitIds + ") AND FLOCALEID='zh_CN'";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_EARLYWARNSCENE_L", multiLanExportFields,
				paramWhereCondition, null, null);
		listMap.add(map);

		// 导出 T_HRCS_EARLYWARNSCENE_MSG表数据
		exportFields = "FENTRYID,FID,FTITLELINE,FDATALINE,FSEQRULE,FSEQ";
		whereCondition = "FID IN (" + splitIds + ")";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_EARLYWARNSCENE_MSG", exportFields,
				whereCondition, null, null);
		listMap.add(map);

		// 导出 T_HRCS_EARLYWARNSCENE_MSG_L表数据
		exportFields = "FPKID,FENTRYID,FLOCALEID,FTITLELINE,FDATALINE";
		// Message language rows are keyed by FENTRYID, so they are found through the entry ids of
		// the scenes' message rows rather than by scene FID.
		whereCondition = "FENTRYID IN (SELECT FENTRYID FROM T_HRCS_EARLYWARNSCENE_MSG WHERE FID IN (" + splitIds
				+ ")) AND FLOCALEID='zh_CN'";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_EARLYWARNSCENE_MSG_L", exportFields,
				whereCondition, null, null);
		listMap.add(map);

		return listMap;
	}

	/**
	 * 生成预警场景关系sql
	 * @param idList id列表
	 * @return 预警场景关系sqls
	 */
	private List<Map<String, Object>> generateWarnSceneRCPreSQL(List<Long> idList) {
		List<Map<String, Object>> listMap = new ArrayList<>(16);

		// 导出  T_HRCS_EARLYWARNSCENE_RC 表数据
		String splitIds = Joiner.on(",").join(idList);
		String exportFields = "FENTRYID,FSEQ,FRELATIONNAMEZDY,FRELATIONNAME,FRCDESCRIPTION,FDEPENDFIELD,"
				+ "FRELATIONCLASS,FRELATIONNAMEDISPLAY,FCREATEMODE,FID";
		String whereCondition = "FID IN (" + splitIds + ")";
		PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
		Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_EARLYWARNSCENE_RC",
				exportFields, whereCondition, null, null);
		listMap.add(map);

		// 导出  T_HRCS_EARLYWARNSCENE_RC_L 表数据
		exportFields = "FENTRYID,FLOCALEID,FPKID,FRELATIONNAMEZDY,FRCDESCRIPTION,FRELATIONNAMEDISPLAY";
		// Relation-class language rows are likewise reached through the FENTRYID values of the
		// scenes' relation-class rows.
		whereCondition = "FENTRYID IN (SELECT FENTRYID FROM T_HRCS_EARLYWARNSCENE_RC WHERE FID IN (" + splitIds
				+ ")) AND FLOCALEID='zh_CN'";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_EARLYWARNSCENE_RC_L", exportFields,
				whereCondition, null, null);
		listMap.add(map);
		return listMap;
	}

	/**
	 * 生成预警规则sql
	 * @param idList id列表
	 * @return 预警规则sqls
	 */
	private List<Map<String, Object>> generateWarnSchemePreSQL(List<Long> idList) {
		// Produces two chunks: the scheme rows, then their zh_CN language rows.
		List<Map<String, Object>> listMap = new ArrayList<>(16);

		// 导出 T_HRCS_WARNSCHEME表数据
		String exportFields = "FID,FNUMBER,FNAME,FSTATUS,FENABLE,FCREATEORGID,FORGID,"
				+ "FUSEORGID,FCTRLSTRATEGY,FSIMPLENAME,FDESCRIPTION,FPUSHCHANNELS,FMERGEWAY,"
				+ "FMERGEDIMENSION,FISMERGE,FRECEIVER,FMSGTITLE,FMSGMAIN,FMSGCONTENT,FJUMPHANDLE,FWARNSCENEID,"
				+ "FBIZAPPID,FISOPEN,FSTARTDATE,FENDDATE,FREPEATPERIOD,FWEEKDAY,FMONTHDAY,FYEARDAY,FJOBID,"
				+ "FPLANID,FMONITORTIME,FCREATORID,FMODIFIERID,FCREATETIME,FMODIFYTIME,FMASTERID,FINDEX,"
				+ "FISSYSPRESET,FDISABLERID,FDISABLEDATE,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,FBASECONDITION,"
				+ "FPUSHCHANNEL,FRECEIVERPROP,FISMERGEMSG";
		String splitIds = Joiner.on(",").join(idList);
		String whereCondition = "FID IN (" + splitIds + ")";
		PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
		Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCHEME", exportFields,
				whereCondition, null, null);
		listMap.add(map);

		// 导出 T_HRCS_WARNSCHEME_L表数据
		String multiLanExportFields = "FID,FLOCALEID,FPKID,FNAME,FSIMPLENAME,FDESCRIPTION";
		String paramWhereCondition = "FID IN (" + splitIds + ") AND FLOCALEID='zh_CN'";
		map = builder.genInsertSQLScript(DBRoute.of("hmp"), "T_HRCS_WARNSCHEME_L", multiLanExportFields,
				paramWhereCondition, null, null);
		listMap.add(map);

		return listMap;
	}

	/**
	 * 导出xml文件
	 * @param listPlugIn  列表插件
	 * @param xmlFileList xml文件列表
	 */
	private void exportXmlFile(AbstractListPlugin listPlugIn, List<Map<String, StringWriter>> xmlFileList) {
		// One map may hold several entries, and each entry becomes its own file, named from its
		// key.
		for (Map<String, StringWriter> longTextDataFile : xmlFileList) {
			for (Map.Entry<String, StringWriter> entry : longTextDataFile.entrySet()) {
				StringWriter sw = entry.getValue();
				byte[] xmlByteArray = sw.toString().getBytes(StandardCharsets.UTF_8);
				// An exception for one entry ends the loop, so the entries after it are not
				// exported.
				try (InputStream inputStream = new ByteArrayInputStream(xmlByteArray)) {
					// 设置文件名称
					String fileName = getXmlFileName(entry);
					exportFile(listPlugIn, inputStream, fileName);
				} catch (Exception e) {
					throw new KDException(e, BosErrorCode.downloadFailed,
							String.format("KSQLExpPlugin error:%s.", e.getMessage()));
				}
			}
		}
	}

	/**
	 * 获取xml文件名称
	 * @param entry 实体
	 * @return xml文件名称
	 */
	private String getXmlFileName(Map.Entry<String, StringWriter> entry) {
		// Example: the key "scene.data.xml" becomes "scene.data_<yyyyMMddHHmmss>.xml", since only
		// the text after the last dot is replaced. A key with no dot makes lastIndexOf return -1,
		// and substring then throws StringIndexOutOfBoundsException.
		String curDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String xmlFileName = entry.getKey();
		xmlFileName = xmlFileName.substring(0, xmlFileName.lastIndexOf('.')) + "_" + curDate
				+ ".xml";
		return xmlFileName;
	}

	/**
	 * 导出文件
	 * @param listPlugIn  列表插件
	 * @param ins         文件输入流
	 * @param sqlFileName sql文件名称
	 */
	private void exportFile(AbstractListPlugin listPlugIn, InputStream ins, String sqlFileName) {
		// Stores the stream in the common temp file cache under the given name, passing 5 * 1000
		// as the last argument, and gets back a URL for it.
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName,
				ins, 5 * 1000);
		// Opens that URL through the plugin's view, so the plugin must already have a view
		// attached.
		listPlugIn.getView().openUrl(url);
	}

}
