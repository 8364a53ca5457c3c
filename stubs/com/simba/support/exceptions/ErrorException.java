// Stand-in for the driver SDK (not the real SDK): an error with its message key as code.
package com.simba.support.exceptions;

public class ErrorException extends Exception {

    private final String m_errorCode;

    public ErrorException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        m_errorCode = errorCode;
    }

    public String getErrorCode() {
        return m_errorCode;
    }
}
