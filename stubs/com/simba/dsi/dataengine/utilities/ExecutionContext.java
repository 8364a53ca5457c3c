// Stand-in for the driver SDK (not the real SDK): one parameter set, in parameter order.
package com.simba.dsi.dataengine.utilities;

import java.util.ArrayList;

public class ExecutionContext {

    private final ArrayList<ParameterInputValue> m_inputs;

    public ExecutionContext(ArrayList<ParameterInputValue> inputs) {
        m_inputs = inputs;
    }

    public ArrayList<ParameterInputValue> getInputs() {
        return m_inputs;
    }
}
