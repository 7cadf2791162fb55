// Stand-in for the host platform (kd.bos): the host's call tracing; spans are opened and closed, nothing is sent.
package kd.bos.trace;

public final class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
