// Stand-in for the driver SDK (not the real SDK).
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class ParamAlreadyPushedException extends ErrorException {

    public ParamAlreadyPushedException(String message) {
        super("PARAM_ALREADY_PUSHED", message, null);
    }
}
