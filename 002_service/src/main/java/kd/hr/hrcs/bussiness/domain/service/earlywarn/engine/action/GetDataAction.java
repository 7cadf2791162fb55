/*
 * Loads the data rows for the context's warning scheme through WarnQueryUtils, wraps each row in a
 * WarnDataRow and stores the list on the context as its body list. Each stage writes a detail
 * entry at once through EngineLog.logRecord. When no data set comes back, or it has zero rows, the
 * outcome is logged first and a KDException then ends the action.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.query.WarnQueryUtils;
import kd.hr.hrcs.common.model.earlywarn.ds.WarnDataRow;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 获取数据动作
 *
 */
@ExcludeFromJacocoGeneratedReport
public class GetDataAction implements IEarlyWarnAction {

    /**
     * 动作 标识
     */
    private String getActionTag() {
        return ResManager.loadKDString("获取数据动作"
                , "GetDataAction_0"
                , "hrmp-hrcs-warn-business"
                , new Object[0]);
    }

    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {
        //进入取数 返回 是否成功 抛出异常
        log.logRecord(getActionTag(), ResManager.loadKDString("进入取数..."
                , "GetDataAction_1"
                , "hrmp-hrcs-warn-business"
                , new Object[0]));
        // The query key is the long "id" field of the scheme record on the context.
        long id = context.getWarnScheme().getLong("id");
        //通过预警方案ID取数
        Optional<DataSet> dataSetOptional = WarnQueryUtils.queryDataByWarnSchemeId(id);

        if (dataSetOptional.isPresent()) {
            DataSet dataSet = dataSetOptional.get();
            RowMeta rowMeta = dataSet.getRowMeta();
            // 10 is only the starting capacity; the list grows for larger results.
            List<Row> listRow = Lists.newArrayListWithExpectedSize(10);
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Every wrapped row shares the one RowMeta read before the loop.
                    listRow.add(new WarnDataRow(rowMeta,row));
                }
            } finally {
                // Runs even if iteration or wrapping throws, so the data set is closed on every
                // path.
                dataSet.close();
            }
            // Set before the empty check, so after a zero-row result the context still holds an
            // empty list when the exception is thrown.
            context.setBodyList(listRow);
            log.logRecord(getActionTag(), String.format(ResManager.loadKDString("取数成功,本次取数共[%s]条"
                    , "GetDataAction_5"
                    , "hrmp-hrcs-warn-business"
                    , new Object[0]), listRow.size()));
            // A zero-row result is first logged as a success with count 0 ("[0]") and then thrown
            // with that same message.
            if (listRow.size() == 0) {
                throw new KDException(new ErrorCode("", String.format(ResManager.loadKDString("取数成功,本次取数共[%s]条"
                        , "GetDataAction_5"
                        , "hrmp-hrcs-warn-business"
                        , new Object[0]), listRow.size())));
            }
        } else {
            // An absent Optional is logged as a failure before the exception is thrown.
            log.logRecord(getActionTag(), ResManager.loadKDString("取数失败"
                    , "GetDataAction_6"
                    , "hrmp-hrcs-warn-business"
                    , new Object[0]));
            throw new KDException(new ErrorCode("", ResManager.loadKDString("取数失败"
                    , "GetDataAction_6"
                    , "hrmp-hrcs-warn-business"
                    , new Object[0])));
        }
    }

}
