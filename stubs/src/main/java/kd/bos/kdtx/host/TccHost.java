// Stand-in for the host platform's distributed-transaction server (kdtx): runs one try-confirm-cancel
// branch of a global transaction. commit: Try, then confirm (a failed Try is cancelled);
// rollback: Try, then cancel, as when another branch of the same transaction failed. The branch's
// parameter is given as JSON and made into an object of the named class.
package kd.bos.kdtx.host;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Services;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;

public class TccHost {

    public Map<String, Object> commit(String branchClass, String paramClass, Object paramJson) throws Exception {
        TCCAdapterService branch = branch(branchClass);
        Object param = param(paramClass, paramJson);
        DtxResponse response = TCCAdapterService.run(branch, param);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("phase", "confirm");
        result.put("response", response);
        return result;
    }

    public Map<String, Object> rollback(String branchClass, String paramClass, Object paramJson) throws Exception {
        TCCAdapterService branch = branch(branchClass);
        Object param = param(paramClass, paramJson);
        branch.Try(param);
        branch.cancel(param);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("phase", "cancel");
        return result;
    }

    private static TCCAdapterService branch(String branchClass) throws Exception {
        return (TCCAdapterService) Services.load(branchClass).getDeclaredConstructor().newInstance();
    }

    /** the parameter object: made with its no-argument constructor, each JSON field through its setter */
    private static Object param(String paramClass, Object paramJson) throws Exception {
        Class<?> c = Services.load(paramClass);
        if (!(paramJson instanceof Map)) {
            return Services.convert(paramJson, c);
        }
        Object bo = c.getDeclaredConstructor().newInstance();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) paramJson).entrySet()) {
            String key = String.valueOf(e.getKey());
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    m.invoke(bo, Services.convert(e.getValue(), m.getGenericParameterTypes()[0]));
                    break;
                }
            }
        }
        return bo;
    }
}
