// Stand-in for the host platform (kd.bos): the distributed-transaction (kdtx) response a TCC
// branch may hand back from confirm.
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String message;

    public DtxResponse() {
    }

    public DtxResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
