// Stand-in for the driver SDK (not the real SDK): builds general errors from a driver's message
// templates (a resource bundle keyed by message key, in java.text.MessageFormat form).
package com.simba.support;

import com.simba.support.exceptions.ErrorException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessageSource {

    private final ResourceBundle m_messages;

    public MessageSource(String bundleName) {
        m_messages = ResourceBundle.getBundle(bundleName);
    }

    public ErrorException createGeneralException(String key, String arg) {
        return createGeneralException(key, new String[] { arg }, null);
    }

    public ErrorException createGeneralException(String key, String arg, Throwable cause) {
        return createGeneralException(key, new String[] { arg }, cause);
    }

    public ErrorException createGeneralException(String key, String[] args, Throwable cause) {
        return new ErrorException(key, MessageFormat.format(m_messages.getString(key), (Object[]) args), cause);
    }
}
