/*
 * Handles the list page for dynamic authorization data sources (entity hrcs_dynadatasource) by
 * acting on enable, disable, delete and SQL export before the platform runs them. Export reads the
 * selected data sources and their person entries, parameter entries, parameter entity subentries
 * and linked formulas, with the zh_CN text rows of each. It turns them into insert scripts, saves
 * one temp .sql file per table and zips the files for download. Enable and disable accept one row
 * at a time, and disable is blocked while the source is still needed. Delete is cancelled when
 * enabled scenes of the same message publisher are used by a scheme, and then finishes in
 * confirmCallBack only if the user confirms.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaDataSourceServiceHelper;
import kd.hr.hrcs.formplugin.common.ComPrompts;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class DynaDatasourceListPlugin extends HRDataBaseList {

    /**
     * Key for reading the message publisher id. checkRel reads it from both data source rows and
     * scene rows, so the matching there is done per message publisher.
     */
    private static final String ENTITYTYPE_ID = "msgpublisher.id";
    private static final Log LOGGER = LogFactory.getLog(DynaDatasourceListPlugin.class);


    // 导出传入勾选数据ID集合
    private void exportSql(Set<Object> mainEntityPkKeys) {
        // The ten scripts are built in a fixed order: the header table first, then each child
        // table, each followed by its localized table. All of them share one timestamp, so every
        // .sql file and the zip name carry the same suffix, which uses the pattern yyyyMMddHHmmss.
        try {
            // 导出时间戳
            String exportFileTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // 路由字段
            String routefield = "hmp";
            // 批量生成语句
            // t_hrcs_dynadatasource
            String url1 = exportSqlFile(genDynaDataSourceSql(routefield, mainEntityPkKeys), false, exportFileTime);
            // t_hrcs_dynadatasource_l
            String url2 = exportSqlFile(genDynaDataSourceLSql(routefield, mainEntityPkKeys), false, exportFileTime);
            // t_hrcs_dynadspersonentry
            String url3 = exportSqlFile(genDynaDsPersonEntrySql(routefield, mainEntityPkKeys), false, exportFileTime);
            // t_hrcs_dynadspersonentry_l
            String url4 = exportSqlFile(genDynaDsPersonEntryLSql(routefield, mainEntityPkKeys), false, exportFileTime);
            // t_hrcs_dynadsparamentry
            String url5 = exportSqlFile(genDynaDsParamEntrySql(routefield, mainEntityPkKeys), false, exportFileTime);
            // t_hrcs_dynadsparamentry_l
            String url6 = exportSqlFile(genDynaDsParamEntryLSql(routefield, mainEntityPkKeys), false, exportFileTime);
            // t_hrcs_dynadsparamentity
            String url7 = exportSqlFile(genDynaDsEntitySubEntrySql(routefield, mainEntityPkKeys), false, exportFileTime);
            // t_hrcs_dynadsparamentity_l
            String url8 = exportSqlFile(genDynaDsEntitySubEntryLSql(routefield, mainEntityPkKeys), false, exportFileTime);
            // t_hrcs_dynaformula
            String url9 = exportSqlFile(genDynaFormulaSql(routefield, mainEntityPkKeys), false, exportFileTime);
            // t_hrcs_dynaformula_l
            String url10 = exportSqlFile(genDynaFormulaLSql(routefield, mainEntityPkKeys), false, exportFileTime);


            // A table that produced no statements gives a null or blank URL, because its generator
            // returned an empty map and exportSqlFile passes the blank sql back unchanged.
            List<String> targetUrls = new ArrayList<>(6);
            targetUrls.add(url1);
            targetUrls.add(url2);
            targetUrls.add(url3);
            targetUrls.add(url4);
            targetUrls.add(url5);
            targetUrls.add(url6);
            targetUrls.add(url7);
            targetUrls.add(url8);
            targetUrls.add(url9);
            targetUrls.add(url10);
            // Blank URLs are dropped here, so the zip holds only the tables that had matching
            // rows. With a single selected source that has no person entries, the two person entry
            // files are simply absent.
            String[] targetUrlArray = targetUrls.stream().filter(StringUtils::isNotBlank).toArray(String[]::new);

            // 进行压缩
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(
                    String.format(Locale.ROOT,
                            ResManager.loadKDString("动态授权数据源脚本-%s.zip",
                                    HrcsFormpluginRes.DynaDatasourceListPlugin_2.resId(), "hrmp-hrcs-formplugin"),
                            exportFileTime),
                    targetUrlArray, 5000);
            // Opens the download of the compressed file in the browser. Nothing is opened when any
            // earlier step throws.
            this.getView().openUrl(url);
        } catch (Exception e) {
            // Every failure is only logged, including the KDException from saving a file and the
            // KDBizException from the script builder, so the user gets no error message from the
            // export.
            LOGGER.error("exportSql error", e);
        }
    }

    /**
     * Reads the generated statement from the "sql" key. An empty map yields null, which is
     * returned as-is to mean "no file". All calls in exportSql pass isCombine false, so each
     * non-blank script is saved as its own file named after the "fromfield" table.
     */
    private String exportSqlFile(Map<String, Object> sqlMap, boolean isCombine, String exportFileTime) {
        String sql = (String) sqlMap.get("sql");
        if (StringUtils.isBlank(sql)) {
            return sql;
        }
        if (!isCombine) {
            return exportSqlFile((String) sqlMap.get("fromfield"), sql, exportFileTime);
        }
        return sql;
    }

    // SQL脚本
    // 生成SQL语句"dynadatasource"
    private static Map<String, Object> genDynaDataSourceSql(String routefield, Set<Object> mainEntityPkKeys) {
        //sql字段
        String selectField = "fid, fnumber, fmsgpublisherid,fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdescription, fentitytypeid, fissyspreset, fenable, fdisablerid, fdisabledate, fiscancelds";
        //表名字段
        String fromfield = "t_hrcs_dynadatasource";
        //条件字段
        String wherefield = "fid in (" + mainEntityPkKeys.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        // The id list is joined with commas, so keys {101, 102} give "fid in (101,102)". An empty
        // selection gives "fid in ()", and that empty parentheses pair is the signal to return an
        // empty map and skip the table.
        if (wherefield.contains("()")) {
            //为空时返回空
            return new HashMap<>(0);
        }
        //排序字段
        String orderfield = "fenable DESC, fcreatetime DESC";
        //文本字段
        String textfield = "";
        //拼接sql并返回sql对象
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        // The table name is stored beside the script so exportSqlFile can name the file, for
        // example "t_hrcs_dynadatasource-<timestamp>.sql".
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    // SQL脚本
    private static Map<String, Object> genDynaDataSourceLSql(String routefield, Set<Object> mainEntityPkKeys) {
        // Localized header rows share fid with the header table, so the same selected keys can
        // filter them directly.
        String selectField = "fpkid, fid, flocaleid, fdescription";
        String fromfield = "t_hrcs_dynadatasource_l";
        String wherefield = "fid IN (" + mainEntityPkKeys.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        // The locale condition is appended only after the empty check, because the "()" test must
        // see the bare id list. Only zh_CN text rows are exported.
        wherefield = wherefield + " AND flocaleid = 'zh_CN'";
        String orderfield = "fid";
        String textfield = "";
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    // SQL脚本
    private static Map<String, Object> genDynaDsPersonEntrySql(String routefield, Set<Object> mainEntityPkKeys) {
        // Person entry rows carry the parent header id in fid, so they are selected by the chosen
        // data source keys.
        String selectField = "fid, fentryid, fseq, fpropkey, fpropname,fpersonnameitemid,fentitytypeid, fpropentitytype, fpersonclass, fpersontype";
        String fromfield = "t_hrcs_dynadspersonentry";
        String wherefield = "fid in (" + mainEntityPkKeys.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        String orderfield = "fentryid ASC, fid DESC";
        String textfield = "";
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    // SQL脚本
    private static Map<String, Object> genDynaDsPersonEntryLSql(String routefield, Set<Object> mainEntityPkKeys) {
        // Localized person entry rows are keyed by entry id, not header id, so the entry ids are
        // first loaded through the data model, with the person entry collection of each selected
        // source.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        DynamicObject[] dyns = serviceHelper.query("personentry", new QFilter[]{HRQFilterHelper.buildIn("id", mainEntityPkKeys)});
        // The set removes duplicate entry ids. The capacity is only an initial size hint.
        Set<Object> entryIds = new HashSet<>(dyns.length * 2);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection personEntry = dyn.getDynamicObjectCollection("personentry");
            if (CollectionUtils.isNotEmpty(personEntry)) {
                // Entry ids are read through the "id" property of each person entry row.
                entryIds.addAll(personEntry.stream().map(item -> item.get("id")).collect(Collectors.toSet()));
            }
        }
        String selectField = "fpkid, fentryid, flocaleid, fpropname";
        String fromfield = "t_hrcs_dynadspersonentry_l";
        // When none of the selected sources has person entries, the set is empty, the clause
        // becomes "fentryid in ()", and the table is skipped.
        String wherefield = "fentryid in (" + entryIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        wherefield = wherefield + " AND flocaleid = 'zh_CN'";
        String orderfield = "fentryid ASC";
        String textfield = "";
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    // SQL脚本
    private static Map<String, Object> genDynaDsParamEntrySql(String routefield, Set<Object> mainEntityPkKeys) {
        // Parameter entry rows are keyed by parent fid, like person entries, so no extra lookup is
        // needed.
        String selectField = "fid, fentryid, fseq, fruleparamid, ftype, fpropkey, fpropname, fdescription, fmserviceappid, fmserviceclass, fmservicemethod,ffetchmode,ffetchsource,fpublisherdsid,fdynaformulaid,fissyspreset";
        String fromfield = "t_hrcs_dynadsparamentry";
        String wherefield = "fid in (" + mainEntityPkKeys.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        String orderfield = "fentryid ASC, fid DESC";
        String textfield = "";
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    // SQL脚本
    private static Map<String, Object> genDynaDsParamEntryLSql(String routefield, Set<Object> mainEntityPkKeys) {
        // Uses the same lookup as the localized person entries, this time over the parameter entry
        // collection, to collect parameter entry ids for the fentryid filter.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        DynamicObject[] dyns = serviceHelper.query("paramentry", new QFilter[]{HRQFilterHelper.buildIn("id", mainEntityPkKeys)});
        Set<Object> entryIds = new HashSet<>(dyns.length * 2);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection personEntry = dyn.getDynamicObjectCollection("paramentry");
            if (CollectionUtils.isNotEmpty(personEntry)) {
                entryIds.addAll(personEntry.stream().map(item -> item.get("id")).collect(Collectors.toSet()));
            }
        }
        String selectField = "fpkid, fentryid, flocaleid, fpropname, fdescription";
        String fromfield = "t_hrcs_dynadsparamentry_l";
        String wherefield = "fentryid in (" + entryIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        wherefield = wherefield + "AND flocaleid = 'zh_CN'";
        String orderfield = "fentryid ASC";
        String textfield = "";
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    // SQL脚本
    private static Map<String, Object> genDynaDsEntitySubEntrySql(String routefield, Set<Object> mainEntityPkKeys) {
        // Subentry rows of the parameter entity table point to their parameter entry through
        // fentryid, so the ids collected here are parameter entry primary keys, taken with
        // getPkValue.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        DynamicObject[] dyns = serviceHelper.query("paramentry", new QFilter[]{HRQFilterHelper.buildIn("id", mainEntityPkKeys)});
        Set<Object> entryIds = new HashSet<>(dyns.length * 2);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection personEntry = dyn.getDynamicObjectCollection("paramentry");
            if (CollectionUtils.isNotEmpty(personEntry)) {
                entryIds.addAll(personEntry.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
            }
        }
        String selectField = "fdetailid, fentryid, fseq, fpropkey, fpropname,fpublisherdsid";
        String fromfield = "t_hrcs_dynadsparamentity";
        String wherefield = "fentryid in (" + entryIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        // Rows are ordered by detail id, and by entry id descending within the same detail id.
        String orderfield = "fdetailid ASC, fentryid DESC";
        String textfield = "";
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    // SQL脚本
    private static Map<String, Object> genDynaDsEntitySubEntryLSql(String routefield, Set<Object> mainEntityPkKeys) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        // The query path names the nested subentry so that each parameter entry comes back with
        // its paramentitysubentry rows loaded.
        DynamicObject[] dyns = serviceHelper.query("paramentry,paramentry.paramentitysubentry", new QFilter[]{HRQFilterHelper.buildIn("id", mainEntityPkKeys)});
        Set<Object> entryIds = new HashSet<>(dyns.length * 2);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection personEntry = dyn.getDynamicObjectCollection("paramentry");
            // Walks two levels, from header to parameter entry to subentry, and collects the
            // subentry primary keys that key the localized subentry table.
            for (DynamicObject dynamicObject : personEntry) {
                DynamicObjectCollection paramentitysubentry = dynamicObject.getDynamicObjectCollection("paramentitysubentry");
                if (CollectionUtils.isNotEmpty(paramentitysubentry)) {
                    entryIds.addAll(paramentitysubentry.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                }
            }
        }
        String selectField = "fpkid, fdetailid, flocaleid, fpropname";
        String fromfield = "t_hrcs_dynadsparamentity_L";
        // Localized subentry rows are matched on fdetailid, the subentry key, rather than on the
        // parameter entry key.
        String wherefield = "fdetailid in (" + entryIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        wherefield = wherefield + "AND flocaleid = 'zh_CN'";
        String orderfield = "fdetailid ASC";
        String textfield = "";
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }


    private static Map<String, Object> genDynaFormulaSql(String routefield, Set<Object> mainEntityPkKeys) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        // Formulas are reached through the dynaformula reference on each parameter entry, so the
        // reference is included in the query path.
        DynamicObject[] dyns = serviceHelper.query("paramentry,paramentry.dynaformula", new QFilter[]{HRQFilterHelper.buildIn("id", mainEntityPkKeys)});
        Set<Object> entryIds = new HashSet<>(dyns.length * 2);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection personEntry = dyn.getDynamicObjectCollection("paramentry");
            if (CollectionUtils.isNotEmpty(personEntry)) {
                // An entry without a formula contributes 0L instead of null. If no entry has a
                // formula, the set is {0}, the clause is "fid in (0)" rather than "fid in ()", and
                // the builder still runs. The map then holds whatever the builder returns for that
                // filter.
                entryIds.addAll(personEntry.stream().map(paramEntry -> paramEntry.getDynamicObject("dynaformula") == null ? 0L : paramEntry.getDynamicObject("dynaformula").getPkValue()).collect(Collectors.toSet()));
            }
        }
        // Copies the full formula row, so the insert script reproduces every listed column of
        // t_hrcs_dynaformula.
        String selectField = "fid, fnumber, fname, fstatus, fenable,fcreateorgid,forgid,fuseorgid,fctrlstrategy,fsrccreateorgid,fsimplename,fdescription,fboid,fiscurrentversion,fdatastatus,fsourcevid,ffirstbsed,fchangebsed,fbred,fbrled,fbrfd,fismodify,fbsed,fbsled,fchangedescription,fhisversion,fversionsource,fresultitemid,foriginalexp,fexecuteexp,fdependentfunc,fisdraft,fdependentcalitem,fdependentcustitem,fdependentcalitemforfunc,fresultitemcategory,fresultitemuniquecode,fresultitemdatatype,fresultitemdatalength,fresultitemscale,funiquecodeexp,fdependentcalitemfordg,fdependentdatagrade,fdependentbasedata,fdependentenum,fcreatorid,fmodifierid,fcreatetime,fmodifytime,fmasterid,findex,fissyspreset,fdisablerid,fdisabledate";
        String fromfield = "t_hrcs_dynaformula";
        String wherefield = "fid in (" + entryIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        String orderfield = "fcreatetime DESC";
        String textfield = "";
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    private static Map<String, Object> genDynaFormulaLSql(String routefield, Set<Object> mainEntityPkKeys) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        // Repeats the formula id collection from genDynaFormulaSql, so both formula tables are
        // filtered by the same id set, including the 0L placeholder.
        DynamicObject[] dyns = serviceHelper.query("paramentry,paramentry.dynaformula", new QFilter[]{HRQFilterHelper.buildIn("id", mainEntityPkKeys)});
        Set<Object> entryIds = new HashSet<>(dyns.length * 2);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection personEntry = dyn.getDynamicObjectCollection("paramentry");
            if (CollectionUtils.isNotEmpty(personEntry)) {
                entryIds.addAll(personEntry.stream().map(paramEntry -> paramEntry.getDynamicObject("dynaformula") == null ? 0L : paramEntry.getDynamicObject("dynaformula").getPkValue()).collect(Collectors.toSet()));
            }
        }
        String selectField = "fpkid,fid, flocaleid, fname,fsimplename,fdescription";
        String fromfield = "t_hrcs_dynaformula_l";
        String wherefield = "fid in (" + entryIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        // Restricts the localized formula rows to zh_CN, matching the other localized tables.
        wherefield = wherefield + "AND flocaleid = 'zh_CN'";
        String orderfield = "fid ASC";
        String textfield = "";
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    /**
     * The file name is "<table>-<timestamp>.sql". The script is written as UTF-8 bytes, and
     * try-with-resources closes the stream after the temp file cache has read it.
     */
    private String exportSqlFile(String fileName, String sql, String exportFileTime) {
        String sqlFileName = String.format("%s-%s.sql", fileName, exportFileTime);
        try (InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8));) {
            return exportFile(ins, sqlFileName);
        } catch (Exception e) {
            // Any save failure is rethrown as a download-failed KDException. exportSql catches it
            // and only logs it.
            throw new KDException(e, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
        }
    }

    /**
     * Wraps PreInsDataScriptBuilder on the DB route named by routefield ("hmp" in exportSql). The
     * builder takes the table name before the column list, which is the reverse of this method's
     * parameters. The returned map is expected to hold the script under "sql".
     */
    private static Map<String, Object> genInsertSQLScript(String routefield, String selectField, String fromfield, String wherefield, String orderfield, String textfield) {
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        try {
            return builder.genInsertSQLScript(DBRoute.of(routefield), fromfield, selectField, wherefield, orderfield, textfield);
        } catch (Exception e) {
            // Builder failures become a KDBizException, so exportSql stops at the first table that
            // fails and produces no zip.
            throw new KDBizException(e, BosErrorCode.bOS, String.format("KSQLExpPlugin Error:%s.", e.getMessage()));
        }
    }

    private String exportFile(InputStream ins, String sqlFileName) {
        // Stores the stream in the shared temp file cache and returns a URL that can be downloaded
        // or passed on to compress.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent checks run first. If they cancel the operation, none of the checks below run.
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Every branch below needs selected rows, so an empty selection lets the operation
        // continue untouched.
        if (CollectionUtils.isEmpty(listSelectedData)) {
            return;
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Enable and disable act only on the first selected key, which is why both reject multiple
        // selection before they use it.
        Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
        switch (operateKey) {
            case "enable":
                // isSelectMult has already shown the tip, so this branch only cancels.
                if (isSelectMult(listSelectedData, true)) {
                    args.setCancel(true);
                    return;
                }
                HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
                // Only the publisher id and the cancel flag of the selected source are needed to
                // decide which enable path to take.
                DynamicObject entitytypeDyn = service.queryOne("msgpublisher.id,iscancelds", primaryKeyValue);
                boolean iscancelds = entitytypeDyn.getBoolean("iscancelds");

                // A cancel data source is handed to
                // DynaDataSourceServiceHelper.changeCancelSourceStatus and skips the per-publisher
                // exclusivity below. The operation itself is not cancelled.
                if (iscancelds) {
                    DynaDataSourceServiceHelper.changeCancelSourceStatus(entitytypeDyn.getPkValue());
                    break;
                } else {
                    if (ObjectUtils.isNotEmpty(entitytypeDyn)) {
                        // 同一消息发布者下除当前数据外的其他数据源全部禁用
                        DynamicObject[] dyns = service.loadDynamicObjectArray(new QFilter[]{
                                new QFilter("msgpublisher", "=", entitytypeDyn.get("msgpublisher.id")),
                                new QFilter("id", "!=", entitytypeDyn.get("id"))});
                        for (DynamicObject dyn : dyns) {
                            // Each of those rows is set to disabled in memory and saved in a
                            // single update. Because args is not cancelled, the platform then
                            // enables the selected row, leaving it as the enabled source for that
                            // publisher.
                            dyn.set("enable", "0");
                        }
                        service.update(dyns);
                    }
                }
                break;
            case "disable":
                if (isSelectMult(listSelectedData, false)) {
                    args.setCancel(true);
                    return;
                }
                HRBaseServiceHelper dynaDataSourceServiceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
                // Reads the single selected row fresh from the database. get(0) below expects that
                // row to exist.
                DynamicObjectCollection dynaDataSourceDyns = dynaDataSourceServiceHelper.queryOriginalCollection("id,number, entitytype.id, entitytype.name, issyspreset, enable,iscancelds,msgpublisher.id", new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
                //是否取消数据源
                boolean iscanceldsBoolean = dynaDataSourceDyns.get(0).getBoolean("iscancelds");
                String enable = dynaDataSourceDyns.get(0).getString("enable");
                // An enabled cancel data source may be disabled only while checkCancelManyRel
                // counts at least two enabled cancel sources across all publishers. With only this
                // one enabled, the count is 1, so a tip is shown and the disable is cancelled.
                if (iscanceldsBoolean && "1".equals(enable)) {
                    boolean manyFlag = checkCancelManyRel(dynaDataSourceDyns.get(0));
                    //多启用数据源时允许禁用
                    if (manyFlag) {
                        return;
                    }
                    getView().showTipNotification(ResManager.loadKDString("取消数据源不允许禁用", "DynaDatasourceEdit_29", "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                //非取消数据源的启用状态需校验关联
                if (!iscanceldsBoolean && "1".equals(enable)) {
                    // An ordinary enabled source may always be disabled when another enabled
                    // source shares its message publisher. checkManyRel counts the selected row
                    // too, so a count of 2 means one other source stays enabled.
                    boolean manyFlag = checkManyRel(dynaDataSourceDyns.get(0));
                    //多启用数据源时允许禁用
                    if (manyFlag) {
                        return;
                    }
                    // Otherwise the disable is blocked only if checkRel finds an enabled scene of
                    // the same publisher that a scheme refers to. Rows that are already disabled
                    // fall through and the operation continues.
                    List<String> usedDataSourceNames = checkRel(dynaDataSourceDyns);
                    if (CollectionUtils.isNotEmpty(usedDataSourceNames)) {
                        getView().showTipNotification(ResManager.loadKDString("关联授权场景是启用状态，不允许禁用当前数据源", "DynaDatasourceEdit_30", "hrmp-hrcs-formplugin"));
                        args.setCancel(true);
                    }
                }
                break;
            case "delete":
                // Primary keys are cast to Long, because the public checkRel works on a Set<Long>
                // that it may shrink before asking for confirmation.
                Set<Long> pkKeys = listSelectedData.stream().map(it -> (Long) it.getPrimaryKeyValue()).collect(Collectors.toSet());
                checkRel(pkKeys, args);
                break;
            case "do_exportsql":
                // Export is never run as a platform operation. It is cancelled first, and the
                // script files are produced directly from the selected keys.
                args.setCancel(true);
                Set<Object> mainEntityPkKeys = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                exportSql(mainEntityPkKeys);
                break;
            default:
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // The page cache flag "newCancel" is set to "1" only for the "newcancel" toolbar item and
        // is removed on any other item click. Because of this, it marks only the most recent
        // click.
        if ("newcancel".equals(itemKey)) {
            getView().getPageCache().put("newCancel", "1");
        } else {
            getView().getPageCache().remove("newCancel");
        }
    }

    /**
     * Returns the numbers of the given data sources whose message publisher has an enabled scene
     * referenced by any scheme, either as an assign scene or a cancel scene. An empty list means
     * nothing blocks the action.
     */
    private List<String> checkRel(DynamicObjectCollection dynaDataSourceDyns) {
        List<String> usedDataSourceNames = new ArrayList<>(dynaDataSourceDyns.size());
        Set<Object> entityTypeIds = dynaDataSourceDyns.stream().map(item -> item.get(ENTITYTYPE_ID)).collect(Collectors.toSet());
        // Without any publisher ids there is nothing to match, so the empty list is returned
        // without querying scenes.
        if (CollectionUtils.isEmpty(entityTypeIds)) {
            return usedDataSourceNames;
        }
        HRBaseServiceHelper dynaSceneServiceHelper = new HRBaseServiceHelper("hrcs_dynascene");
        // Only enabled scenes count, so a publisher whose scenes are all disabled never blocks a
        // data source.
        DynamicObjectCollection dynaSceneDyns = dynaSceneServiceHelper.queryOriginalCollection(
                "id, entitytype.id, name,msgpublisher.id",
                new QFilter[]{new QFilter("msgpublisher", "in", entityTypeIds), new QFilter("enable", "=", "1")});
        if (CollectionUtils.isNotEmpty(dynaSceneDyns)) {
            // 找到正在使用的数据源并过滤
            Map<Object, Object> dynaSceneUsedPropMap = dynaSceneDyns.stream().collect(Collectors.toMap(item -> item.get("id"), item -> item.get(ENTITYTYPE_ID)));
            Set<Object> dynaSceneUsedPropIds = dynaSceneDyns.stream().map(item -> item.get("id")).collect(Collectors.toSet());
            HRBaseServiceHelper dynaSchemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
            // One query finds schemes that use any of these scenes in either the assign entry or
            // the cancel entry, combined with OR.
            DynamicObjectCollection dynaSchemeUsedPropDyns = dynaSchemeHelper.queryOriginalCollection(
                    "assignsceneentry.assignscene.id, cancelsceneentry.cancelscene.id, name",
                    new QFilter[]{
                            new QFilter("assignsceneentry.assignscene.id", "in", dynaSceneUsedPropIds).or(
                                    new QFilter("cancelsceneentry.cancelscene.id", "in", dynaSceneUsedPropIds))});
            Set<Object> dynaSchemeUsedPropIds = dynaSchemeUsedPropDyns.stream().map(item -> item.get("assignsceneentry.assignscene.id")).collect(Collectors.toSet());
            Set<Object> dynaSchemeUsedPropIds2 = dynaSchemeUsedPropDyns.stream().map(item -> item.get("cancelsceneentry.cancelscene.id")).collect(Collectors.toSet());
            // Each scheme row carries both an assign scene id and a cancel scene id. Merging the
            // two sets gives every scene referenced by the schemes.
            dynaSchemeUsedPropIds.addAll(dynaSchemeUsedPropIds2);
            if (CollectionUtils.isNotEmpty(dynaSchemeUsedPropIds)) {
                // Turns referenced scene ids into publisher ids. For example, if scenes 7 to
                // publisher A and 8 to publisher B are enabled and only scene 7 is in a scheme,
                // the result is {A}.
                Set<Object> usedPropKeys = dynaSceneUsedPropMap.entrySet().stream().filter(it -> dynaSchemeUsedPropIds.contains(it.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
                for (DynamicObject dynaDataSourceDyn : dynaDataSourceDyns) {
                    Object entitytypeId = dynaDataSourceDyn.get(ENTITYTYPE_ID);
                    if (usedPropKeys.contains(entitytypeId)) {
                        // Each data source under a referenced publisher is reported by its number,
                        // for use in the confirmation message.
                        usedDataSourceNames.add(dynaDataSourceDyn.getString("number"));
                    }
                }
            }
        }
        return usedDataSourceNames;
    }

    /**
     * 数据源已经使用了的校验，已使用的数据源无法删除
     *
     * @param pkKeys pkKeys
     */
    public void checkRel(Set<Long> pkKeys, BeforeDoOperationEventArgs args) {
        // Reloads the selected rows with the preset and enable flags needed for the error
        // messages. If checkRel reports no references, this method returns without cancelling, and
        // the platform delete goes ahead normally.
        HRBaseServiceHelper dynaDataSourceServiceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        DynamicObjectCollection dynaDataSourceDyns = dynaDataSourceServiceHelper.queryOriginalCollection("id,number, entitytype.id, entitytype.name,msgpublisher.id, issyspreset, enable", new QFilter[]{new QFilter("id", "in", pkKeys)});
        List<String> usedDataSourceNames = checkRel(dynaDataSourceDyns);
        if (CollectionUtils.isNotEmpty(usedDataSourceNames)) {
            Set<Long> errPkIds = new HashSet<>(dynaDataSourceDyns.size());
            Set<String> errMsgs = new HashSet<>(dynaDataSourceDyns.size());
            // Once any reference exists, every selected row is checked, not only the referenced
            // ones. Rows that are system preset or enabled are collected as failures with a
            // reason.
            for (DynamicObject dynaDataSourceDyn : dynaDataSourceDyns) {
                StringBuilder sb = new StringBuilder(16);
                boolean isSysPreset = dynaDataSourceDyn.getBoolean("issyspreset");
                if (isSysPreset) {
                    sb.append(ResManager.loadKDString("不可删除系统预置数据", HrcsFormpluginRes.DynaDatasourceListPlugin_3.resId(), "hrmp-hrcs-formplugin"));
                }
                String enable = dynaDataSourceDyn.getString("enable");
                if ("1".equals(enable)) {
                    if (sb.length() > 0) {
                        // The full-width separator is added only when a row fails both checks, so
                        // one message can hold both reasons.
                        sb.append("；");
                    }
                    sb.append(ResManager.loadKDString("不可删除已启用数据", HrcsFormpluginRes.DynaDatasourceListPlugin_4.resId(), "hrmp-hrcs-formplugin"));
                }
                if (sb.length() > 0) {
                    // 编号：xxxx；不可删除已启用数据
                    sb.insert(0, dynaDataSourceDyn.get("number") + "：");
                    errMsgs.add(sb.toString());
                    errPkIds.add(dynaDataSourceDyn.getLong("id"));
                }
            }
            // Removes the failed rows from the caller's key set, so the confirmation carries only
            // the keys that can actually be deleted.
            pkKeys.removeAll(errPkIds);
            // The callback id routes the answer to the delete branch of confirmCallBack.
            ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("callBackId_delete_existrel", this);
            // %s已被动态授权方案引用，是否继续删除？
            getView().showConfirm(String.format(Locale.ROOT, ResManager.loadKDString("%s已被动态授权方案引用，是否继续删除？", HrcsFormpluginRes.DynaDatasourceListPlugin_5.resId(), "hrmp-hrcs-formplugin"),
                            StringUtils.join(usedDataSourceNames, ",")),
                    null, MessageBoxOptions.OKCancel, null, confirmListener, null,
                    SerializationUtils.toJsonString(pkKeys) + "|" + StringUtils.join(errMsgs, System.lineSeparator()));
            // 阻止继续删除
            args.setCancel(true);
        }
    }

    /**
     * Set to true whenever the user confirms either the delete or the disable prompt. It is
     * protected, so subclasses can read it.
     */
    protected boolean closeConfirmStatus = false;


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        IListView listView = (IListView) this.getView();
        // Only a Yes answer is acted on. A Cancel answer leaves the rows and the list unchanged.
        if (HRStringUtils.equals("callBackId_delete_existrel", event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            this.closeConfirmStatus = true;
            String customValue = event.getCustomVaule();
            // String.split drops trailing empty parts. When there were no failure lines, the value
            // ends in "|" and yields one part, so the success branch below is taken.
            String[] split = customValue.split("\\|");
            // The first part is the JSON key set left after the failed rows were removed.
            Set<Long> passPkIds = SerializationUtils.fromJsonString(split[0], Set.class);
            if (CollectionUtils.isNotEmpty(passPkIds)) {
                HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
                // Deletes the remaining keys directly through the service helper and then writes a
                // delete log entry that lists the deleted keys.
                service.delete(passPkIds.toArray());
                OperateLogService.commonWriteLog(ComPrompts.DeleteOpNameRes(),
                        String.format(ResManager.loadKDString("编号%s，删除成功", HrcsFormpluginRes.DynaDatasourceListPlugin_7.resId(), "hrmp-hrcs-formplugin"),
                                passPkIds),
                        this.getView().getEntityId(),
                        "15NPDX/GJFOO");
            }
            // Two parts mean failure lines exist. These are split back on the same line separator
            // they were joined with, so each failed row counts once.
            if (split.length == 2) {
                String errMsgs = split[1];
                if (StringUtils.isNotBlank(errMsgs)) {
                    String[] errArrays = errMsgs.split(System.lineSeparator());
                    int sucNum = passPkIds.size();
                    int failNum = errArrays.length;
                    // For example, with three rows selected and one of them enabled, the success
                    // count is 2, the failure count is 1 and the total is 3, which is shown in the
                    // summary title.
                    int totalNum = sucNum + failNum;
                    String title = ComPrompts.DeleteTitle(totalNum, sucNum, failNum);
                    this.getView().showConfirm(title, errMsgs, MessageBoxOptions.None, ConfirmTypes.Default, null);
                }
            } else {
                this.getView().showSuccessNotification(ComPrompts.DeleteTitle());
            }
            // Refreshes the list so deleted rows disappear, and clears the selection so no stale
            // keys remain selected.
            listView.refresh();
            listView.clearSelection();
        } else if (HRStringUtils.equals("callBackId_disable_existrel", event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            // 关联页面数据时，禁用数据才需要二次确认
            this.closeConfirmStatus = true;
            // For the disable confirmation, the custom value is a single data source id in text
            // form, parsed as a long.
            String customValue = event.getCustomVaule();
            HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
            DynamicObject dyn = service.loadSingle(Long.parseLong(customValue));
            // The disable is applied here by saving enable "0" directly, followed by a log entry
            // that names the source by its number and a success notification.
            dyn.set("enable", "0");
            service.updateOne(dyn);
            OperateLogService.commonWriteLog(
                    ComPrompts.DisableOpNameRes(),
                    String.format(Locale.ROOT, ResManager.loadKDString("动态权限数据源[%s]禁用成功", HrcsFormpluginRes.DynaDatasourceListPlugin_10.resId(), "hrmp-hrcs-formplugin"),
                            dyn.getString("number")),
                    this.getView().getEntityId(), "15NPDX/GJFOO");
            this.getView().showSuccessNotification(ComPrompts.DisableTitle());
            listView.refresh();

        }
    }


    /**
     * 判断是否多选
     */
    private boolean isSelectMult(ListSelectedRowCollection listSelectedData, boolean isEnable) {
        // Shows an enable or disable tip, chosen by isEnable, only when more than one row is
        // selected, and returns true so the caller cancels. A single row returns false.
        if (listSelectedData.size() > 1) {
            if (isEnable) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行启用。", HrcsFormpluginRes.DynaDatasourceListPlugin_0.resId(), "hrmp-hrcs-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行禁用。", HrcsFormpluginRes.DynaDatasourceListPlugin_1.resId(), "hrmp-hrcs-formplugin"));
            }
            return true;
        }
        return false;
    }

    //设置排序
    @Override
    public void setFilter(SetFilterEvent e) {
        // Enabled rows ("1") sort before disabled ones ("0"), then rows are ordered by entity type
        // number. This ordering replaces any ordering set by the user for the list.
        e.setOrderBy("enable desc, entitytype.number");
    }

    /**
     * 校验同一消息发布者下是否有多个启用的数据源
     */
    private boolean checkManyRel(DynamicObject dynamicObject) {
        // The count includes the row being disabled. Two or more enabled sources under one message
        // publisher mean at least one stays enabled after the disable, so the caller allows it.
        HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
        // 同一消息发布者下已启用的数据源
        QFilter[] qFilters = {new QFilter("msgpublisher", "=", dynamicObject.get("msgpublisher.id")), new QFilter("enable", "=", "1")};
        DynamicObject[] query = service.query(qFilters);
        // A null result or a single match means this is the last enabled source for the publisher.
        if (null != query && query.length >= 2) {
            return true;
        }
        return false;
    }

    /**
     * 校验是否有多个取消数据源处于启用状态
     */
    private boolean checkCancelManyRel(DynamicObject dynamicObject) {
        HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
        // Unlike checkManyRel, this check is not limited to one publisher. It counts enabled
        // cancel data sources across the whole entity.
        QFilter[] qFilters = {new QFilter("enable", "=", "1"), new QFilter("iscancelds", "=", "1")};
        DynamicObject[] query = service.query(qFilters);
        // Two or more enabled cancel sources let the caller allow the disable. One or none returns
        // false, and the caller shows a tip and cancels.
        if (null != query && query.length >= 2) {
            return true;
        }
        return false;
    }

}
