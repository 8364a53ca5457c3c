// Stand-in for the database's Java client (client and server in one, on in-memory H2): an error
// from the server.
package com.gpudb;

public class GPUdbException extends Exception {

    public GPUdbException(String message, Throwable cause) {
        super(message, cause);
    }
}
