// Stand-in for the host platform (kd.bos): a form's rules; raising runs each rule on the context.
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class RuleContainer<T> {
    private final List<BiConsumer<RaiseEventSource, T>> rules = new ArrayList<>();

    public void raise(RaiseEventSource source, T context) {
        for (BiConsumer<RaiseEventSource, T> r : rules) {
            r.accept(source, context);
        }
    }
}
