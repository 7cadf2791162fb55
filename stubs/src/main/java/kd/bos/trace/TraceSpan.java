// Stand-in for the host platform (kd.bos): a span of the host's call tracing; here it only marks a stretch of work.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String type;
    private final String name;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return type + "." + name;
    }
}
