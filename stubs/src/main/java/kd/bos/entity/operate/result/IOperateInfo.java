// Stand-in for the host platform (kd.bos): one message of an operation's result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    ErrorLevel getLevel();

    Object getPkValue();

    String getTitle();

    String getErrorCode();

    int getRowIndex();
}
