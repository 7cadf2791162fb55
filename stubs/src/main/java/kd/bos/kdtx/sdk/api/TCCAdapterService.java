// Stand-in for the host platform (kd.bos): a branch of a try-confirm-cancel distributed transaction
// (kdtx). The host calls Try first; when every branch's Try succeeded it calls confirm, otherwise
// cancel (see run).
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class TCCAdapterService {

    public abstract void Try(Object paramBO) throws Exception;

    public abstract DtxResponse confirm(Object paramBO, Object extraParam) throws Exception;

    public abstract void cancel(Object paramBO) throws Exception;

    /**
     * What the transaction host does with one branch: Try, then confirm; a failed Try is undone
     * with cancel and the failure is passed on.
     */
    public static DtxResponse run(TCCAdapterService branch, Object paramBO) throws Exception {
        try {
            branch.Try(paramBO);
        } catch (Exception e) {
            branch.cancel(paramBO);
            throw e;
        }
        return branch.confirm(paramBO, null);
    }
}
