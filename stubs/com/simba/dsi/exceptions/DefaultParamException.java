// Stand-in for the driver SDK (not the real SDK).
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class DefaultParamException extends ErrorException {

    public DefaultParamException(String message) {
        super("DEFAULT_PARAM", message, null);
    }
}
