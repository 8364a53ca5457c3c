/*
 * Tests KiResultSet and holds helpers that KiRecordRetrieverTest also uses. connect gives each
 * call a new in-memory database by making its URL unique. sql sends statements the way the driver
 * does, query wraps the first response in a KiResultSet, and rows reads what remains through
 * getData. The tests cover column metadata, later pages under RowsPerFetch and Limit, the time
 * zone override, dropping tables on close, error texts, and how each stored value form is
 * converted.
 */
package com.talrotix.jdbc.dataengine;

import com.gpudb.GPUdbException;
import com.gpudb.GenericRecord;
import com.gpudb.Type;
import com.gpudb.protocol.ExecuteSqlResponse;
import com.talrotix.jdbc.core.KiConnection;
import com.simba.dsi.dataengine.interfaces.IResultSet;
import com.simba.dsi.dataengine.utilities.ColumnMetadata;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.TimeTz;
import com.simba.dsi.dataengine.utilities.TimestampTz;
import com.simba.support.exceptions.ErrorException;
import org.junit.Test;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Types;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class KiResultSetTest {

    /**
     * A static counter makes the URLs test1, test2 and so on, so no two connections in a test run
     * share a database.
     */
    private static int s_databases = 0;

    /** A connection to a new database, with the given KEY=VALUE settings. */
    static KiConnection connect(String... settings) throws Exception {
        // Map.of is immutable, so it is copied into a HashMap that the settings can be added to.
        Map<String, String> map = new HashMap<>(Map.of("URL", "test" + (++s_databases)));
        for (String setting : settings) {
            // Only the text before the first '=' and the text up to the second '=' are kept, so a
            // value must not contain '='.
            map.put(setting.split("=")[0], setting.split("=")[1]);
        }
        return new KiConnection(map);
    }

    static ExecuteSqlResponse sql(KiConnection connection, String sql, Object... values) throws GPUdbException {
        Map<String, String> options = new HashMap<>();
        if (connection.defaultSchema() != null)
            options.put("current_schema", connection.defaultSchema());
        // Like the driver, this sends current_schema only when a Schema setting is given, and asks
        // for RowsPerFetch rows, or 10000 if that setting is absent.
        return connection.gpudb().executeSql(sql, 0, connection.getSettingInt("RowsPerFetch", 10000), "", Arrays.asList(values), options);
    }

    static KiResultSet query(KiConnection connection, String query) throws Exception {
        return new KiResultSet(sql(connection, query), query, connection);
    }

    /** Every remaining row, each cell as getData writes it. */
    static List<List<Object>> rows(IResultSet rs) throws ErrorException {
        List<List<Object>> rows = new ArrayList<>();
        while (rs.moveToNextRow()) {
            List<Object> row = new ArrayList<>();
            for (int c = 0; c < rs.getSelectColumns().size(); c++) {
                DataWrapper cell = new DataWrapper();
                rs.getData(c, 0, 100, cell);
                row.add(cell.getObject());
            }
            rows.add(row);
        }
        return rows;
    }

    static KiConnection numbers(String... settings) throws Exception {
        KiConnection connection = connect(settings);
        // Schema s is made without current_schema, so it exists even when the connection does not
        // use it.
        connection.gpudb().executeSql("CREATE SCHEMA s", 0, 0, "", List.of(), Map.of());
        // n holds the five rows 1 to 5, in schema s when the Schema=s setting is given.
        sql(connection, "CREATE TABLE n (x INT) AS SELECT * FROM SYSTEM_RANGE(1, 5)");
        return connection;
    }

    @Test
    public void readsQueryResult() throws Exception {
        KiConnection connection = connect();
        sql(connection, "CREATE TABLE t (name VARCHAR(10), born DATE, score DOUBLE, ok BOOLEAN)");
        sql(connection, "INSERT INTO t VALUES (?, ?, ?, ?)", "Ada", "1970-01-02", 9.5, null);
        KiResultSet rs = query(connection, "SELECT * FROM t");

        List<String> columns = new ArrayList<>();
        for (ColumnMetadata column : rs.getSelectColumns()) {
            columns.add(column.getName() + " " + column.getTypeMetadata().getTypeName());
        }
        assertEquals(List.of("name VARCHAR", "born DATE", "score DOUBLE", "ok BOOLEAN"), columns);
        assertTrue(rs.hasRowCount());
        assertEquals(1, rs.getRowCount());
        assertTrue(rs.hasMoreRows());
        // The DATE 1970-01-02 becomes a java.sql.Date at 86400000 ms, one day after the epoch at
        // UTC midnight, and the null boolean stays null.
        assertEquals(List.of(Arrays.asList("Ada", new java.sql.Date(86400000L), 9.5, null)), rows(rs));
        assertFalse(rs.hasMoreRows());
    }

    @Test
    public void fetchesLaterPagesUpToTheLimit() throws Exception {
        KiConnection connection = numbers("RowsPerFetch=2");
        // Five rows at two per fetch arrive as pages of 2, 2 and 1, and all five are read.
        assertEquals(5, rows(query(connection, "SELECT x FROM n ORDER BY x")).size());

        connection = numbers("RowsPerFetch=2", "Limit=3");
        KiResultSet rs = query(connection, "SELECT x FROM n ORDER BY x");
        assertEquals(List.of(List.of(1L), List.of(2L), List.of(3L)), rows(rs));
        // The last response held one row, so after two rows the next fetch asked for only the one
        // row the Limit of 3 still allowed.
        assertEquals(1, rs.m_response.getData().size());

        connection = numbers("RowsPerFetch=2", "Schema=s");
        // The later pages are found only if they are read with current_schema s, since that is
        // where the paging table lives.
        assertEquals(5, rows(query(connection, "SELECT x FROM n")).size());
    }

    @Test
    public void timeZoneOverrideSetsTheCalendarOfItsConnection() throws Exception {
        KiResultSet plain = query(connect(), "SELECT TIME '06:30:00' AS t");
        KiResultSet rs = query(connect("TimeZoneOverride=Asia/Tokyo"), "SELECT TIME '06:30:00' AS t");
        TimeTz time = (TimeTz) rows(rs).get(0).get(0);
        assertEquals("Asia/Tokyo", time.getCalendar().getTimeZone().getID());
        // Without an override, the calendar is UTC.
        assertEquals("UTC", ((TimeTz) rows(plain).get(0).get(0)).getCalendar().getTimeZone().getID());
        DataWrapper cell = new DataWrapper();
        Type type = new Type(List.of(new Type.Column("d", String.class, "datetime")));
        // The override calendar is passed on directly, so a datetime column gets the same zone in
        // its TimestampTz.
        KiResultSet.getDataImplementation(new GenericRecord(type, "2024-02-29 01:02:03.004"), 0, 0, 10, cell, null, rs.m_calendarOverride);
        assertEquals("Asia/Tokyo", ((TimestampTz) cell.getObject()).getCalendar().getTimeZone().getID());

        // An unknown zone ID fails as soon as the result set is made, before any row is read.
        assertThrows(DateTimeException.class, () -> query(connect("TimeZoneOverride=Nowhere/Bad"), "SELECT 1"));
    }

    @Test
    public void closingDropsPagingAndResultTables() throws Exception {
        KiConnection connection = numbers("RowsPerFetch=2");
        sql(connection, "CREATE TABLE extra (x INT)");
        ExecuteSqlResponse response = sql(connection, "SELECT x FROM n");
        // "gone" is no table at all, yet closing still completes and "extra" is dropped.
        response.getInfo().put("result_table_list", "extra,gone");
        new KiResultSet(response, "SELECT x FROM n", connection).closeCursor();

        // Both the listed result table and the query's paging table no longer exist after
        // closeCursor.
        assertThrows(GPUdbException.class, () -> sql(connection, "SELECT * FROM extra"));
        assertThrows(GPUdbException.class, () -> sql(connection, "SELECT * FROM " + response.getPagingTable()));
    }

    @Test
    public void errorsAreFilledTemplates() throws Exception {
        Type type = new Type(List.of(new Type.Column("b", Boolean.class)));
        ErrorException e = assertThrows(ErrorException.class,
                () -> KiResultSet.getDataImplementation(new GenericRecord(type, true), 0, 0, 10, new DataWrapper(), null, null));
        // A stored Boolean class has no conversion and gives the UNKNOWN_TYPE_ERR text, with no
        // General error prefix.
        assertEquals("Unknown column type: Boolean", e.getMessage());
        Type dates = new Type(List.of(new Type.Column("d", String.class, "date")));
        e = assertThrows(ErrorException.class,
                () -> KiResultSet.getDataImplementation(new GenericRecord(dates, "29.02.2024"), 0, 0, 10, new DataWrapper(), null, null));
        // Date text that fails to parse comes back as a General error carrying the parser's
        // message.
        assertEquals("General error: Text '29.02.2024' could not be parsed at index 0", e.getMessage());

        // A server without schemas gets no current_schema, so the next page is not found.
        KiConnection connection = numbers("RowsPerFetch=2", "Schema=s");
        connection.gpudb().setServerVersion("7.0.2.0");
        KiResultSet rs = query(connection, "SELECT x FROM n");
        e = assertThrows(ErrorException.class, () -> rows(rs));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Database error in executeSql: Table \"paging_"));
        // Client failures are reported under the GPUDB_ERR code.
        assertEquals("GPUDB_ERR", e.getErrorCode());
    }

    @Test
    public void convertsEveryStoredForm() throws Exception {
        // Each row gives the stored class, its property, the stored value and the value getData
        // must write.
        Object[][] forms = {
            { String.class, "date", "2024-02-29", new java.sql.Date(1709164800000L) },
            { String.class, "datetime", "2024-02-29 01:02:03.004", new java.sql.Timestamp(1709168523004L) },
            { String.class, "ulong", "18446744073709551615", new BigInteger("18446744073709551615") },
            { String.class, "decimal", "12.50", new BigDecimal("12.50") },
            { Integer.class, "boolean", 2, true },
            { Integer.class, "int8", -7, (short) -7 },
            { Integer.class, "int16", 300, 300 },
            { Integer.class, "", 5, 5L },
            { Long.class, "", 6L, 6L },
            { Long.class, "timestamp", 86400000L, new java.sql.Timestamp(86400000L) },
            { Float.class, "", 1.5f, 1.5f },
            { Double.class, "", 2.5, 2.5 },
            { ByteBuffer.class, "", ByteBuffer.wrap(new byte[] { 1, 2 }), new byte[] { 1, 2 } },
            { String.class, "time", "01:02:03.004", 3723004L },
            { String.class, "", null, Types.VARCHAR },
        };
        DataWrapper cell = new DataWrapper();
        for (Object[] form : forms) {
            Type type = new Type(List.of(new Type.Column("c", (Class<?>) form[0], (String) form[1])));
            // false means the whole value was written, with no more left to read.
            assertFalse(KiResultSet.getDataImplementation(new GenericRecord(type, form[2]), 0, 0, 10, cell, null, null));
            // A Time's millisecond value depends on its date part, so the remainder within one day
            // is compared instead.
            Object value = (form[1].equals("time") ? ((java.sql.Time) cell.getObject()).getTime() % 86400000L
                          : (form[2] == null) ? cell.getType() : cell.getObject());
            // Wrapping each value in an array makes the byte[] case compare by content.
            assertArrayEquals(form[1].toString(), new Object[] { form[3] }, new Object[] { value });
        }
        // The cell is reused across forms, so the final null form leaves its object null.
        assertNull(cell.getObject());

        GenericRecord row = new GenericRecord(new Type(List.of(new Type.Column("s", String.class))), "abcdefg");
        // Offset 0 with a limit of 3 writes "abc" and returns true, since "defg" is still unread.
        assertTrue(KiResultSet.getDataImplementation(row, 0, 0, 3, cell, null, null));
        assertEquals("abc", cell.getObject());
        // Reading from offset 3 returns the rest of the value, and false, since nothing is left.
        assertFalse(KiResultSet.getDataImplementation(row, 0, 3, 10, cell, null, null));
        assertEquals("defg", cell.getObject());
    }
}
