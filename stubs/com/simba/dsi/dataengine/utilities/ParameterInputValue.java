// Stand-in for the driver SDK (not the real SDK): one input parameter's value.
package com.simba.dsi.dataengine.utilities;

import com.simba.dsi.exceptions.DefaultParamException;
import com.simba.dsi.exceptions.ParamAlreadyPushedException;

public class ParameterInputValue {

    private final DataWrapper m_data;

    public ParameterInputValue(DataWrapper data) {
        m_data = data;
    }

    public boolean isNull() {
        return (null == m_data.getObject());
    }

    public DataWrapper getData() throws ParamAlreadyPushedException, DefaultParamException {
        return m_data;
    }
}
