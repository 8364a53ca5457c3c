// Stand-in for the driver SDK (not the real SDK): the parameter sets of one prepared statement
// execution.
package com.simba.dsi.dataengine.utilities;

import java.util.Iterator;
import java.util.List;

public class ExecutionContexts {

    private final List<ExecutionContext> m_contexts;

    public ExecutionContexts(List<ExecutionContext> contexts) {
        m_contexts = contexts;
    }

    public Iterator<ExecutionContext> contextIterator() {
        return m_contexts.iterator();
    }
}
