// Stand-in for the billing server: starts it from the launcher (`task BillingServer port=N service=ID key=KEY
// account=ACCOUNT [setting=PROPERTY]`), PROPERTY being the setting that points the caller at it. Services
// started this way stay unpaid.
package standin.billing;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class BillingServerTask extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        int port = params.get("port") == null ? 0 : Integer.parseInt(String.valueOf(params.get("port")));
        BillingServer server = BillingServer.start(port);
        if (params.get("service") != null) {
            server.addService(String.valueOf(params.get("service")), String.valueOf(params.get("key")),
                params.get("account") == null ? ctx.getAccountId() : String.valueOf(params.get("account")));
        }
        if (params.get("setting") != null) {
            // the setting (system property) that points the caller at this server
            System.setProperty(String.valueOf(params.get("setting")), server.url());
        }
        System.out.println("  billing stand-in at " + server.url());
    }
}
