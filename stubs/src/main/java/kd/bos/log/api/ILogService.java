// Stand-in for the host platform (kd.bos): the application operation log service (served by
// kd.bos.log.api.AppLogService, registered as metadata/service/ILogService.json).
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo appLogInfo);
}
