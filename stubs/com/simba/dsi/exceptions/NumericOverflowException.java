// Stand-in for the driver SDK (not the real SDK).
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class NumericOverflowException extends ErrorException {

    public NumericOverflowException(String message) {
        super("NUMERIC_OVERFLOW", message, null);
    }
}
