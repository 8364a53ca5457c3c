// Stand-in for the database's Java client (client and server in one, on in-memory H2): a row of
// any type.
package com.gpudb;

public class GenericRecord implements Record {

    private final Type m_type;
    private final Object[] m_values;

    public GenericRecord(Type type, Object... values) {
        m_type = type;
        m_values = values;
    }

    @Override
    public Type getType() {
        return m_type;
    }

    @Override
    public Object get(int index) {
        return m_values[index];
    }
}
