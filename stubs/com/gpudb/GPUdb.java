// Stand-in for the database's Java client (client and server in one): it hands SQL to an
// in-memory H2 database named after the URL, and keeps a query's remaining rows in a real paging
// table.
package com.gpudb;

import com.gpudb.protocol.ExecuteSqlResponse;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GPUdb {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private final Connection m_connection;
    private final String m_defaultSchema;
    /**
     * This version is a fixed value, changed only by setServerVersion, whereas the real client
     * reports the version of the server it is connected to.
     */
    private String m_serverVersion = "7.1.9.0";
    private int m_pagingTables = 0;

    public GPUdb(String url) throws GPUdbException {
        try {
            m_connection = DriverManager.getConnection("jdbc:h2:mem:" + url.replaceAll("\\W", "_") + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
            m_defaultSchema = m_connection.getSchema();
        }
        catch (SQLException e) {
            throw new GPUdbException(e.getMessage(), e);
        }
    }

    public String getServerVersion() {
        return m_serverVersion;
    }

    /**
     * Lets a test open a server that reports another (older) version.
     */
    public void setServerVersion(String serverVersion) {
        m_serverVersion = serverVersion;
    }

    /**
     * Runs sql in the schema of the current_schema option, binding each item of data as a
     * parameter. A query answers rows offset to offset + limit; when more remain, the whole result
     * is kept in a paging table, which a call with the paging_table option reads instead of sql.
     */
    public ExecuteSqlResponse executeSql(String sql, long offset, long limit, String requestSchemaStr, List<?> data, Map<String, String> options) throws GPUdbException {
        String pagingTable = options.get("paging_table");
        try {
            m_connection.setSchema(options.getOrDefault("current_schema", m_defaultSchema));
            PreparedStatement statement = prepare((pagingTable != null) ? "SELECT * FROM " + pagingTable : sql, data);
            if (!statement.execute())
            {
                return new ExecuteSqlResponse(new Type(new ArrayList<>()), new ArrayList<>(), 0, "", statement.getUpdateCount());
            }
            ResultSet rs = statement.getResultSet();
            ResultSetMetaData meta = rs.getMetaData();
            List<Type.Column> columns = new ArrayList<>();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                columns.add(column(meta.getColumnLabel(c), meta.getColumnType(c)));
            }
            Type type = new Type(columns);
            List<Record> rows = read(rs, type);
            int end = (int) Math.min(rows.size(), offset + limit);
            if (end == rows.size())
            {
                pagingTable = "";
            }
            else if (pagingTable == null)
            {
                pagingTable = "paging_" + (++m_pagingTables);
                prepare("CREATE TABLE " + pagingTable + " AS " + sql, data).execute();
            }
            return new ExecuteSqlResponse(type, rows.subList((int) Math.min(offset, end), end), rows.size(), pagingTable, -1);
        }
        catch (SQLException e) {
            throw new GPUdbException(e.getMessage(), e);
        }
    }

    public void clearTable(String tableName, String authorization, Map<String, String> options) throws GPUdbException {
        boolean ifExists = "true".equals(options.get("no_error_if_not_exists"));
        try {
            prepare("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + tableName, List.of()).execute();
        }
        catch (SQLException e) {
            throw new GPUdbException(e.getMessage(), e);
        }
    }

    PreparedStatement prepare(String sql, List<?> parameters) throws SQLException {
        PreparedStatement statement = m_connection.prepareStatement(sql);
        for (int p = 0; p < parameters.size(); p++) {
            statement.setObject(p + 1, parameters.get(p));
        }
        return statement;
    }

    /**
     * Reads every row, each value in its column's stored form: dates and times as strings,
     * timestamps as epoch milliseconds, booleans and narrow integers as Integer.
     */
    static List<Record> read(ResultSet rs, Type type) throws SQLException {
        List<Record> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[type.getColumnCount()];
            for (int c = 0; c < values.length; c++) {
                Type.Column col = type.getColumn(c);
                if (null == rs.getObject(c + 1))
                {
                    continue;
                }
                if (col.hasProperty("date"))
                    values[c] = rs.getObject(c + 1, LocalDate.class).toString();
                else if (col.hasProperty("time"))
                    values[c] = TIME_FORMAT.format(rs.getObject(c + 1, LocalTime.class));
                else if (col.hasProperty("timestamp"))
                    values[c] = rs.getObject(c + 1, LocalDateTime.class).toInstant(ZoneOffset.UTC).toEpochMilli();
                else if (col.getType() == ByteBuffer.class)
                    values[c] = ByteBuffer.wrap(rs.getBytes(c + 1));
                else if (col.getType() == Integer.class)
                    values[c] = rs.getInt(c + 1);
                else if (col.getType() == String.class)
                    values[c] = rs.getString(c + 1);
                else
                    values[c] = rs.getObject(c + 1, col.getType());
            }
            rows.add(new GenericRecord(type, values));
        }
        return rows;
    }

    /**
     * A result column's stored Java type and properties from its SQL type.
     */
    private static Type.Column column(String name, int sqlType) {
        switch (sqlType)
        {
            case Types.DATE:
                return new Type.Column(name, String.class, "date");
            case Types.TIME:
                return new Type.Column(name, String.class, "time");
            case Types.TIMESTAMP:
                return new Type.Column(name, Long.class, "timestamp");
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new Type.Column(name, String.class, "decimal");
            case Types.BOOLEAN:
                return new Type.Column(name, Integer.class, "boolean");
            case Types.TINYINT:
                return new Type.Column(name, Integer.class, "int8");
            case Types.SMALLINT:
                return new Type.Column(name, Integer.class, "int16");
            case Types.INTEGER:
                return new Type.Column(name, Integer.class);
            case Types.BIGINT:
                return new Type.Column(name, Long.class);
            case Types.REAL:
                return new Type.Column(name, Float.class);
            case Types.FLOAT:
            case Types.DOUBLE:
                return new Type.Column(name, Double.class);
            case Types.BINARY:
            case Types.VARBINARY:
                return new Type.Column(name, ByteBuffer.class);
            default:
                return new Type.Column(name, String.class);
        }
    }
}
