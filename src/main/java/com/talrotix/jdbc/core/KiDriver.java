package com.talrotix.jdbc.core;

import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.support.MessageSource;
import com.simba.support.exceptions.ErrorException;

public class KiDriver {

    /**
     * Builds the driver's errors from the KiMessageKey texts.
     */
    public static MessageSource s_ULMessages = new MessageSource("com.talrotix.jdbc.exceptions.messages");

    public static void throwGeneralException(String message) throws ErrorException
    {
        throw s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), message);
    }

    public static String extractMessage(Exception e)
    {
        return extractMessage(e, /*includeTypeAndCode*/true);
    }

    /**
     * The exception's message, with its type (and for an SDK error its code) in front when asked.
     */
    public static String extractMessage(Exception e, boolean includeTypeAndCode)
    {
        if (!includeTypeAndCode)
        {
            return e.getMessage();
        }
        String code = ((e instanceof ErrorException) ? "[" + ((ErrorException) e).getErrorCode() + "]" : "");
        return e.getClass().getSimpleName() + code + ": " + e.getMessage();
    }
}
