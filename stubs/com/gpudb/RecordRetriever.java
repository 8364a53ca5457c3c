// Stand-in for the database's Java client (client and server in one, on in-memory H2): looks
// rows up by their key.
package com.gpudb;

import com.gpudb.protocol.GetRecordsResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecordRetriever<T extends Record> {

    private final GPUdb m_gpudb;
    private final String m_tableName;
    private final Type m_type;

    public RecordRetriever(GPUdb gpudb, String tableName, Type type) {
        m_gpudb = gpudb;
        m_tableName = tableName;
        m_type = type;
    }

    /**
     * The rows whose shard-key columns (else primary-key columns), in column order, equal
     * keyValues and that meet expression when it is not empty.
     */
    @SuppressWarnings("unchecked")
    public GetRecordsResponse<T> getByKey(List<Object> keyValues, String expression) throws GPUdbException {
        String keyProperty = "primary_key";
        List<String> names = new ArrayList<>();
        for (Type.Column column : m_type.getColumns()) {
            names.add(column.getName());
            if (column.hasProperty("shard_key"))
            {
                keyProperty = "shard_key";
            }
        }
        List<String> conditions = new ArrayList<>();
        for (Type.Column column : m_type.getColumns()) {
            if (column.hasProperty(keyProperty) && (conditions.size() < keyValues.size()))
            {
                conditions.add(column.getName() + " = ?");
            }
        }
        if (!expression.isEmpty())
        {
            conditions.add("(" + expression + ")");
        }
        String sql = "SELECT " + String.join(", ", names) + " FROM " + m_tableName
                + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
        try {
            return new GetRecordsResponse<>((List<T>) GPUdb.read(m_gpudb.prepare(sql, keyValues).executeQuery(), m_type));
        }
        catch (SQLException e) {
            throw new GPUdbException(e.getMessage(), e);
        }
    }
}
