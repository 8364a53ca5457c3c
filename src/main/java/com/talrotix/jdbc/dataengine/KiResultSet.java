/*
 * Wraps a SQL execution response as a result set that fetches further pages as it is read. The
 * constructor reads the row limit and time zone override from the connection, records the paging
 * table and any tables listed in the response info for later dropping, and builds column metadata.
 * doMoveToNextRow walks the current page with m_index; past its end, while more records remain, it
 * reruns the original query against the paging table at the next offset and replaces m_response,
 * so m_offset plus m_index is the absolute row. getData converts cells through the static
 * getDataImplementation, which KiRecordRetriever shares, and closing the cursor drops the recorded
 * tables.
 */
package com.talrotix.jdbc.dataengine;

import com.gpudb.GPUdbException;
import com.gpudb.Record;
import com.gpudb.Type;
import com.gpudb.protocol.ExecuteSqlResponse;
import com.talrotix.jdbc.core.KiConnection;
import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.core.KiPropertyKey;
import com.talrotix.jdbc.dataengine.metadata.KiColumnsMetadataSource;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.dataengine.impl.DSISimpleResultSet;
import com.simba.dsi.dataengine.utilities.ColumnMetadata;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.TimeTz;
import com.simba.dsi.dataengine.utilities.TimestampTz;
import com.simba.dsi.exceptions.NumericOverflowException;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class KiResultSet extends DSISimpleResultSet {

    /**
     * Response info key whose value is a comma-separated list of table names to drop when the
     * result set is done.
     */
    private static final String RESULT_TABLE_LIST = "result_table_list";

    private static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");

    /**
     * originalQuery is kept because each later page is fetched by running it again.
     */
    public KiResultSet(ExecuteSqlResponse response, String originalQuery, KiConnection connection) throws Exception
    {
        this.m_connection = connection;
        this.m_logger = connection.getConnectionLog();
        LogUtilities.logFunctionEntrance(m_logger, m_logger);

        this.m_response = response;
        this.m_originalQuery = originalQuery;
        this.m_pagingTable = response.getPagingTable();
        // Any limit of zero or more caps both getRowCount and row movement.
        this.m_limit = m_connection.getSettingInt(KiPropertyKey.LIMIT, -1 /* -1 => no limit */);

        // Grab client TimeZone override
        String tzString = m_connection.getSettingString(KiPropertyKey.TIME_ZONE_OVERRIDE);
        // A null or empty setting keeps the UTC calendar. "system" (any case) uses the JVM default
        // zone. Any other text goes to both TimeZone.getTimeZone and ZoneId.of, and ZoneId.of
        // throws on an unknown ID, which stops construction.
        if ((null != tzString) && (!tzString.isEmpty()))
        {
            ZoneId zoneId;
            if (0 == tzString.compareToIgnoreCase("system"))
            {
                // use system default
                m_tz = TimeZone.getDefault();
                zoneId = ZoneId.systemDefault();
            }
            else
            {
                // lookup TZ from string
                m_tz = TimeZone.getTimeZone(tzString);
                zoneId = ZoneId.of(tzString);
            }

            // This calendar is attached to the Time and Timestamp values that getData produces.
            m_calendarOverride = Calendar.getInstance(m_tz);

            // The calendar is this result set's own. The formatters are shared, but they parse
            // local dates and times only, so their zone changes no value.
            DATE_FORMAT = DATE_FORMAT.withZone(zoneId);
            TIME_FORMAT = TIME_FORMAT.withZone(zoneId);
            DATETIME_FORMAT = DATETIME_FORMAT.withZone(zoneId);
        }

        m_intermediateTables = new ArrayList<String>();

        // The paging table goes first in the drop list, so it is dropped before the other result
        // tables.
        if (   (m_pagingTable != null)
            && !m_pagingTable.isEmpty() )
        {
            m_intermediateTables.add(m_pagingTable);
        }

        Map<String, String> infoMap = response.getInfo();
        if (   (infoMap != null)
            && infoMap.containsKey(RESULT_TABLE_LIST) )
        {
            String tableListString = infoMap.get(RESULT_TABLE_LIST);
            if ( !tableListString.isEmpty() )
            {
                // Names are taken exactly as split, with no trimming; "t1,t2" adds t1 and t2.
                String[] tables = tableListString.split(",");
                m_intermediateTables.addAll( Arrays.asList(tables) );
            }
        }

        initializeColumns();
    }


    /**
     * Drops the paging table and intermediate result tables when the cursor is closed or the
     * object is garbage collected.
     * Tables already gone are not errors, and any failure is ignored so cleanup never throws.
     */
    @Override
    public void finalize()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        Map<String, String> options = new HashMap<>();
        // Already-dropped tables don't raise errors, which also covers a table listed twice.
        options.put("no_error_if_not_exists", "true");

        for (String table : m_intermediateTables)
        {
            try
            {
                LogUtilities.logInfo("#### clearTable('" + table + "', '', " + KiConnection.MapToString(options) + ")", m_logger);
                // Each table is cleared in its own try, so one failure doesn't stop the others
                // from being dropped.
                m_connection.gpudb().clearTable(table, "" /* clearAllTables */, options);
            }
            catch (Exception e) {
                // Ignore exceptions here.
            }
        }

        // Emptying the list makes later calls do nothing, so a close followed by garbage
        // collection drops nothing twice.
        m_intermediateTables.clear();
    }


    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper retrievedData) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, column, offset, maxSize, retrievedData);

        // m_index is relative to the current page, not to the whole result.
        Record row = m_response.getData().get(m_index);
        return getDataImplementation(row, column, offset, maxSize, retrievedData, m_logger, m_calendarOverride);
    }


    /**
     * Writes one cell into retrievedData from the column's stored Java type and column properties.
     * Returns false when the whole value has been delivered; only VARCHAR output can be split by
     * offset and maxSize. Time and Timestamp values carry the given calendar.
     */
    public static boolean getDataImplementation(
            Record row,
            int column,
            long offset,
            long maxSize,
            DataWrapper retrievedData, 
            ILogger logger,
            Calendar calendarOverride) throws ErrorException {

        Type.Column col = row.getType().getColumn(column);

        // A null cell gets a null of the column's SQL type and counts as fully delivered.
        if (null == row.get(column))
        {
            try {
                retrievedData.setNull(KiColumnsMetadataSource.columnMetadataFromGPUdb(col).getTypeMetadata().getType());
                return false;
            }
            catch(NumericOverflowException e) {
                LogUtilities.logError("Driver Error: " + KiDriver.extractMessage(e), logger);
                throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), KiDriver.extractMessage(e, /*includeTypeAndCode*/false), e);
            }
        }

        // Dispatches on the simple name of the Java class the column stores.
        switch (col.getType().getSimpleName())
        {
            case "String":
                try
                {
                    String str = row.getString(column);
                    // String columns are checked in this order: date, time, datetime, ulong,
                    // decimal. A string with none of these properties goes out as VARCHAR.
                    if (col.hasProperty("date"))
                    {
                        // build a Date instance of form "YYYY-MM-DD 00:00:00.000" UTC
                        LocalDate date = LocalDate.parse(str, DATE_FORMAT);
                        // The date becomes midnight UTC and is passed on as epoch milliseconds.
                        Instant instant = date.atStartOfDay(utcZone).toInstant();
                        retrievedData.setDate(new Date(instant.toEpochMilli()));
                        return false;
                    }
                    else if (col.hasProperty("time"))
                    {
                        // build a Time instance on today's date, "HH:MM:SS.MS" UTC
                        LocalTime time = LocalTime.parse(str, TIME_FORMAT);
                        // The time is placed on today's date, as LocalDate.now gives it in the JVM
                        // default zone, and then read as UTC. The epoch value therefore depends on
                        // the day of the call.
                        Instant instant = time.atDate(LocalDate.now()).atZone(utcZone).toInstant();
                        retrievedData.setTime(new TimeTz(instant.toEpochMilli(), calendarOverride));
                        return false;
                    }
                    else if (col.hasProperty("datetime"))
                    {
                        // build a DateTime instance of form "YYYY-MM-DD HH:MM:SS.MS" UTC
                        LocalDateTime datetime = LocalDateTime.parse(str, DATETIME_FORMAT);
                        Instant instant = datetime.atZone(utcZone).toInstant();
                        retrievedData.setTimestamp(new TimestampTz(instant.toEpochMilli(), calendarOverride));
                        return false;
                    }
                    else if (col.hasProperty("ulong"))
                    {
                        // BIGINT, maps to BigInteger (Java) for "ulong" columns (ie those with the GPUdb column
                        // property "ulong" (i.e. unsigned long), whose values are stored as Strings.
                        retrievedData.setBigInt(new BigInteger(str));
                        return false;
                    }
                    else if (col.hasProperty("decimal"))
                    {
                        retrievedData.setNumeric(new BigDecimal(str));
                        return false;
                    }
                    return DSITypeUtilities.outputVarCharStringData(str, retrievedData, offset, maxSize);
                }
                catch (Exception e) {
                    // Parse failures from any of the string branches become general errors that
                    // keep the original exception as cause.
                    LogUtilities.logError(e, logger);
                    throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), KiDriver.extractMessage(e, /*includeTypeAndCode*/false), e);
                }

            case "Integer":
                // Booleans are stored as integers, and any nonzero value reads as true.
                if (col.hasProperty("boolean"))
                   retrievedData.setBoolean(row.getInt(column).shortValue() != 0 );
                else if (col.hasProperty("int8"))
                   retrievedData.setTinyInt(row.getInt(column).shortValue());
                else if (col.hasProperty("int16"))
                   retrievedData.setSmallInt(row.getInt(column));
                else
                   retrievedData.setInteger(row.getInt(column));
                return false;

            case "Long":
                // Timestamp columns hold epoch milliseconds, which java.sql.Timestamp takes
                // directly; no calendar is attached here.
                if (col.hasProperty("timestamp")) {
                    retrievedData.setTimestamp(new Timestamp(row.getLong(column)));
                } else retrievedData.setBigInt(row.getLong(column));
                return false;

            case "Float":
                retrievedData.setFloat(row.getFloat(column));
                return false;

            case "Double":
                retrievedData.setDouble(row.getDouble(column));
                return false;

            case "ByteBuffer":
                retrievedData.setBinary(row.getBytes(column).array());
                return false;

            default:
                LogUtilities.logError("Unknown Type: " + col.getType().getSimpleName(), logger);
                // Any other Java type raises UNKNOWN_TYPE_ERR naming that type.
                throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.UNKNOWN_TYPE_ERR.name(), col.getType().getSimpleName());
        }
    }

    @Override
    public long getRowCount() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Example: a limit of 100 with 250 total records gives 100, and with no limit (-1) it
        // gives 250.
        return ((m_limit >= 0) ? Math.min(m_limit, m_response.getTotalNumberOfRecords()) : m_response.getTotalNumberOfRecords());
    }

    @Override
    public ArrayList<ColumnMetadata> getSelectColumns() {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_columns;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Uses getRowCount, so the limit also ends iteration here.
        return (getCurrentRow() + 1 < getRowCount());
    }

    @Override
    public boolean hasRowCount() {
        LogUtilities.logFunctionEntrance(m_logger);
        return true;
    }

    @Override
    protected void doCloseCursor() {
        LogUtilities.logFunctionEntrance(m_logger);
        //
        // TERMINAL METHOD - no return value
        //
        finalize();
    }

    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // Increment the row index to be read within the table data range
        m_index++;

        // Check if any limit has been set by the user
        if (m_limit >= 0)
        {
            // Check if we already served the whole limit
            if ((m_index + m_offset) >= m_limit)
            {
                return false;
            }
        }

        // Check if we need to fetch records still or not
        if ( (m_index >= m_response.getData().size()) &&
             m_response.getHasMoreRecords() &&
             ((m_index + m_offset) < m_response.getTotalNumberOfRecords()) )
        {
            // Update the offset accordingly
            m_offset += m_response.getData().size();

            // Reset the row index to the first row of the new page
            m_index = 0;

            // Fetch the new rows
            try {
                // The page size comes from the connection, with 10000 rows when it isn't set.
                long rowsToFetch = m_connection.getSettingInt(KiPropertyKey.ROWS_PER_FETCH, 10000);

                // Adjust fetching size if maximum row limit is used
                if ((m_limit >= 0) && (m_offset + rowsToFetch > m_limit))
                {
                    // Example: a limit of 25000 at offset 20000 with 10000 rows per fetch asks for
                    // only 5000 rows.
                    rowsToFetch = (m_limit - m_offset);
                }

                // Set up the options for calling the executeSql
                Map<String, String> options = new HashMap<String, String>();
                // Naming the paging table makes the rerun read the existing result instead of
                // executing the query anew.
                options.put("paging_table", m_pagingTable);

                // If current schema is supported, set it in the options
                String schema = m_connection.defaultSchema();
                if (m_connection.supportsDefaultSchema() && (null != schema) && (!schema.isEmpty()))
                {
                    options.put("current_schema", schema );
                }

                LogUtilities.logInfo("#### executeSql('" +
                                     m_originalQuery +
                                     "', " +
                                     m_offset +
                                     ", " +
                                     rowsToFetch +
                                     ", '', [], " +
                                     KiConnection.MapToString(options) +
                                     ")",
                                     m_logger);

                // Fetch the next page of results
                m_response =  m_connection.gpudb().executeSql(m_originalQuery,
                                                            m_offset,
                                                            rowsToFetch,
                                                            "",
                                                            new ArrayList(),
                                                            options);

                LogUtilities.logInfo("     executeSql returned " + m_response.getData().size() + " rows (" + m_response.getTotalNumberOfRecords() + " totalNumberOfRecords, " + m_response.getCountAffected() + " countAffected)", m_logger);
            }
            catch (GPUdbException e)
            {
                // Server failures become GPUDB_ERR errors naming executeSql.
                LogUtilities.logError("[GPUdb]executeSql: " + KiDriver.extractMessage(e), m_logger);
                throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GPUDB_ERR.name(),
                        new String[] { "executeSql", KiDriver.extractMessage(e, /*includeTypeAndCode*/false) }, e);
            }
        }

        // Indicate whether to move to the next row or not
        return ((m_index + m_offset < m_response.getTotalNumberOfRecords()) &&
                (m_index < m_response.getData().size()));
    }

    /**
     * Columns are built once, from the data type of the constructor's response.
     */
    private void initializeColumns() throws Exception
    {
        LogUtilities.logFunctionEntrance(m_logger);

        try {
            // Initialize the columns information
            Type type = m_response.getDataType();

            for (int c = 0; c < type.getColumnCount(); c++) {
                ColumnMetadata columnMetadata = KiColumnsMetadataSource.columnMetadataFromGPUdb(type.getColumn(c));
                LogUtilities.logDebug("Column " + c + ": " + columnMetadata.getTypeMetadata().getTypeName(), m_logger);
                m_columns.add(columnMetadata);
            }
        }
        catch (NumericOverflowException e) {
            LogUtilities.logError(e, m_logger);
            KiDriver.throwGeneralException(KiDriver.extractMessage(e, /*includeTypeAndCode*/false));
        }
    }

    private ArrayList<ColumnMetadata> m_columns = new ArrayList<>();
    private final ILogger m_logger;
    private KiConnection m_connection;
    /**
     * The current page only; doMoveToNextRow replaces it on each fetch.
     */
    ExecuteSqlResponse m_response;
    private String m_originalQuery;
    private String m_pagingTable;
    private List<String> m_intermediateTables;
    /**
     * Absolute index of the current page's first row; it grows by each page's size.
     */
    long m_offset = 0;
    int m_index = -1;
    long m_limit = -1;
    /**
     * Shared by every instance and by KiRecordRetriever; these formatters parse the date, time and
     * datetime strings in getDataImplementation.
     */
    static ZoneId utcZone = ZoneId.of("UTC");    // used for Date, Time and DateTime conversions
    static DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(utcZone);
    static DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(utcZone);
    static DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(utcZone);
    /**
     * Set from the time zone override; otherwise UTC.
     */
    TimeZone m_tz = UTC_TZ;
    
    /**
     * Passed to getDataImplementation; without an override its times and timestamps carry UTC.
     */
    Calendar m_calendarOverride = Calendar.getInstance(UTC_TZ);
}
