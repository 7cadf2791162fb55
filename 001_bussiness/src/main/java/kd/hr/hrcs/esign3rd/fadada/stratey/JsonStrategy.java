package kd.hr.hrcs.esign3rd.fadada.stratey;

/**
 * How requests and answers are turned into JSON and back.
 */
public interface JsonStrategy {

    /**
     * Used for request bodies, logged data and the answer's data object.
     */
    String toJson(Object object);

    <T> T toJavaBean(String json, Class<T> clazz);
}
