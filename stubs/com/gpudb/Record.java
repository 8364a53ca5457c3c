// Stand-in for the database's Java client (client and server in one, on in-memory H2): one row,
// each value in its column's stored Java type.
package com.gpudb;

import java.nio.ByteBuffer;

public interface Record {
    Type getType();

    Object get(int index);

    default String getString(int index) { return (String) get(index); }

    default Integer getInt(int index) { return (Integer) get(index); }

    default Long getLong(int index) { return (Long) get(index); }

    default Float getFloat(int index) { return (Float) get(index); }

    default Double getDouble(int index) { return (Double) get(index); }

    default ByteBuffer getBytes(int index) { return (ByteBuffer) get(index); }
}
