// Stand-in for the e-sign provider's server: starts it from the launcher (`task FddServer port=N data=FILE`),
// loading its state from a JSON file (see FddServer.load).
package standin.esign;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class FddServerTask extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        int port = params.get("port") == null ? 0 : Integer.parseInt(String.valueOf(params.get("port")));
        FddServer server = FddServer.start(port);
        Object data = params.get("data");
        if (data != null) {
            try {
                server.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(String.valueOf(data))), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new KDException("cannot read " + data + ": " + e.getMessage());
            }
        }
        System.out.println("  e-sign provider stand-in at " + server.url());
    }
}
