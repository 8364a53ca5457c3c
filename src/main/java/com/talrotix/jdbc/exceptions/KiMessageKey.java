package com.talrotix.jdbc.exceptions;

/**
 * Keys of the driver's error messages; their texts are in messages.properties beside this class.
 */
public enum KiMessageKey {
    GENERAL_ERR,
    UNKNOWN_TYPE_ERR,
    GPUDB_ERR
}
