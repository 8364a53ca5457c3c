// Stand-in for the database's Java client (client and server in one, on in-memory H2): a table's
// or result's columns, each with its stored Java type and properties.
package com.gpudb;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class Type {

    public static class Column {

        /**
         * The column types that callers switch on, from the stored Java type and properties.
         */
        public enum ColumnType { BYTES, DOUBLE, FLOAT, INTEGER, INT8, INT16, LONG, STRING, TIMESTAMP }

        private final String m_name;
        private final Class<?> m_type;
        private final List<String> m_properties;

        public Column(String name, Class<?> type, String... properties) {
            m_name = name;
            m_type = type;
            m_properties = Arrays.asList(properties);
        }

        public String getName() {
            return m_name;
        }

        public Class<?> getType() {
            return m_type;
        }

        public boolean hasProperty(String property) {
            return m_properties.contains(property);
        }

        public ColumnType getColumnType() {
            if (m_type == Integer.class)
            {
                return hasProperty("int8") ? ColumnType.INT8 : (hasProperty("int16") ? ColumnType.INT16 : ColumnType.INTEGER);
            }
            if (m_type == Long.class)
            {
                return hasProperty("timestamp") ? ColumnType.TIMESTAMP : ColumnType.LONG;
            }
            if (m_type == Float.class)
            {
                return ColumnType.FLOAT;
            }
            if (m_type == Double.class)
            {
                return ColumnType.DOUBLE;
            }
            return (m_type == ByteBuffer.class) ? ColumnType.BYTES : ColumnType.STRING;
        }
    }

    private final List<Column> m_columns;

    public Type(List<Column> columns) {
        m_columns = columns;
    }

    public List<Column> getColumns() {
        return m_columns;
    }

    public Column getColumn(int index) {
        return m_columns.get(index);
    }

    public int getColumnCount() {
        return m_columns.size();
    }
}
