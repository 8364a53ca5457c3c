/*
 * Holds the driver build version as one static, non-final string.
 */
package com.talrotix.jdbc.core;

public class Version {
    public static String versionString = "7.1.8.4.20221130130146";
}
