/*
 * Serves key-lookup queries as result sets. ValidForRecordRetriever checks the column restrictions
 * against the table's key, index and replication properties; when they don't fit, it adds a
 * warning and returns false. recordRetrieverResults then runs once per execution context, or once
 * when there are none. Each pass splits the restrictions into native key values and an AND-joined
 * filter expression, calls getByKey, and wraps the response in a KiRecordRetriever. Each instance
 * walks its one response with m_index and hands cell conversion to
 * KiResultSet.getDataImplementation with a UTC calendar.
 */
package com.talrotix.jdbc.dataengine;

import com.gpudb.GenericRecord;
import com.gpudb.Record;
import com.gpudb.RecordRetriever;
import com.gpudb.Type;
import com.gpudb.protocol.GetRecordsResponse;
import com.talrotix.jdbc.core.KiConnection;
import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.core.VersionObject;
import com.talrotix.jdbc.dataengine.metadata.KiColumnsMetadataSource;
import com.simba.dsi.dataengine.impl.DSISimpleResultSet;
import com.simba.dsi.dataengine.interfaces.IResultSet;
import com.simba.dsi.dataengine.utilities.ColumnMetadata;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.exceptions.DefaultParamException;
import com.simba.dsi.exceptions.NumericOverflowException;
import com.simba.dsi.exceptions.ParamAlreadyPushedException;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class KiRecordRetriever extends DSISimpleResultSet {

    /**
     * Lowest server version that allows key lookup on replicated tables; ValidForRecordRetriever
     * rejects replicated tables when the connection reports an older version.
     */
    private static VersionObject
            REPLICATED_KEY_LOOKUP = new VersionObject("7.1.2.0"); // versions before don't support key lookup on replicated tables

    /**
     * Column metadata comes from the table type, not the response, so getSelectColumns has columns
     * even when the response holds no rows.
     */
    public KiRecordRetriever(ILogger logger, GetRecordsResponse<GenericRecord> response, Type type) throws Exception
    {
        m_logger = logger;
        m_response = response;

        initializeColumns(type);
    }

    /**
     * expressions maps a column name to "operator value" text such as "= 5" or "> 'a'", and
     * expressions_order gives the parameter position of each column whose value is "?". Returns
     * one result set per execution context, or exactly one when contexts is null. Throws on an
     * inequality against a key column, and when a value does not parse as the key column's number
     * type.
     */
    public static List<IResultSet> recordRetrieverResults(
            RecordRetriever<GenericRecord> retriever,
            Map<String, String> expressions,
            List<String> expressions_order,
            ExecutionContexts contexts,
            ILogger logger,
            Type type,
            Boolean is_replicated) throws Exception
    {
        LogUtilities.logFunctionEntrance(logger, logger);

        List<IResultSet> ret = new ArrayList<>();

        // Key values come from shard_key columns if the type has any, else from primary_key
        // columns. Example: id is primary_key and region is shard_key, so only region becomes a
        // key value and a restriction on id goes into the expression.
        String shard_key_prop = "primary_key";
        for (Type.Column column : type.getColumns()) {
            if (column.hasProperty("shard_key")) {
                shard_key_prop = "shard_key";
                break;
            }
        }

        // A null contexts leaves the iterator null and do_loop true, so the body runs once with no
        // inputs; an empty context list skips the loop and returns an empty list.
        Iterator<ExecutionContext> contextsIter = ((contexts != null) ? contexts.contextIterator() : null);
        boolean do_loop = ((contextsIter == null) || contextsIter.hasNext());
        while (do_loop)
        {
            ExecutionContext context = ((contextsIter != null) ? contextsIter.next() : null);
            ArrayList<ParameterInputValue> inputs = ((context != null) ? context.getInputs() : null);

            List<Object> key_values = new ArrayList<Object>();
            String expression = "";

            for (Type.Column column : type.getColumns())
            {
                // Replicated tables never produce key values; every restriction there goes into
                // the expression.
                boolean is_key_value = (   !is_replicated
                                        && column.hasProperty(shard_key_prop));
                String column_name = column.getName();
                // A column with no restriction gets "= ", meaning operator "=" and an empty value.
                // Non-key columns are then skipped by the containsKey check below, and
                // ValidForRecordRetriever rejects a non-replicated query that leaves a key column
                // out.
                String val_and_op = expressions.getOrDefault(column_name, "= ");

                // Splits at the first space only. "<= 10" gives operator "<=" and value "10", and
                // "= 'a b'" gives value "'a b'" with its inner space kept.
                int index_first_space = ( (val_and_op != null)
                                            ? val_and_op.indexOf(" ")
                                            : 0 );
                String operator = val_and_op.substring(0, index_first_space);
                String val = val_and_op.substring(index_first_space + 1);

                if (   (inputs != null)
                    && val.equals("?"))
                {
                    // handle prepared statements (where the value is stored as input)
                    int parameter_index = expressions_order.indexOf(column_name);
                    // The parameter's position is the column's index in expressions_order, so that
                    // list has to follow the order of the "?" markers in the statement.
                    ParameterInputValue input = inputs.get(parameter_index);
                    try {
                        // A null parameter becomes an empty string.
                        val = (input.isNull() ? "" : input.getData().getObject().toString());
                    }
                    catch (ParamAlreadyPushedException | DefaultParamException e) {
                        val = ""; // this shouldn't occur, really
                    }

                    // put quotes for non-numeric column types (key lookups use 
                    // native arguments not strings)
                    Type.Column.ColumnType ct = column.getColumnType();
                    if (   !is_key_value
                        && (   (ct != Type.Column.ColumnType.DOUBLE)
                            && (ct != Type.Column.ColumnType.FLOAT)
                            && (ct != Type.Column.ColumnType.INTEGER)
                            && (ct != Type.Column.ColumnType.INT8)
                            && (ct != Type.Column.ColumnType.INT16)
                            && (ct != Type.Column.ColumnType.LONG)
                            && (ct != Type.Column.ColumnType.TIMESTAMP) ) )
                    {
                        val = ("'" + val.replace("'", "''") + "'");
                    }
                    else if (!is_key_value)
                    {
                        // Numeric values go in unquoted, so they must be numbers; other text
                        // throws NumberFormatException.
                        val = new BigDecimal(val).toPlainString();
                    }
                }
                else if (   is_key_value
                         && val.startsWith("'")
                         && val.endsWith("'"))
                {
                    // remove the quotes added by single-quoted strings
                    // (key lookups use native arguments not strings)
                    val = val.substring(1, val.length() - 1);
                }

                // Key values are added in the type's column order, which is the order getByKey
                // receives them in.
                if (is_key_value)
                {
                    // A key lookup matches exact values only, so any operator other than "=" on a
                    // key column ends the whole call with an exception.
                    if (!operator.equals("="))
                    {
                        KiDriver.throwGeneralException("Cannot query shard column \"" + column_name + "\" key with inequality operator '" + operator + "'");
                    }

                    // Converts the text to the Java type the key lookup takes. For example, INT16
                    // "7" becomes Integer 7 and TIMESTAMP "1000" becomes Long 1000. BYTES, STRING
                    // and other types pass the string as it is, with quotes already stripped.
                    switch (column.getColumnType())
                    {
                        case DOUBLE:
                            key_values.add(Double.valueOf(val));
                            break;

                        case FLOAT:
                            key_values.add(Float.valueOf(val));
                            break;

                        case INTEGER:
                        case INT8:
                        case INT16:
                            key_values.add(Integer.valueOf(val));
                            break;

                        case LONG:
                        case TIMESTAMP:
                            key_values.add(Long.valueOf(val));
                            break;

                        case BYTES:	
                        case STRING:	
                        default:
                            key_values.add(val);
                    }
                }
                else if (expressions.containsKey(column_name))
                {
                    // Example: restrictions a > 5 and b = 'x' build "a > 5 AND b = 'x'", joined in
                    // column order.
                    if (!expression.isEmpty())
                        expression += " AND ";
                    expression += (column_name + " " + operator + " " + val);
                }
            }

            // One server call per context; each response becomes its own result set in the
            // returned list.
            GetRecordsResponse<GenericRecord> response = retriever.getByKey(key_values, expression);
            ret.add(new KiRecordRetriever(logger, response, type));

            // After the first pass the loop goes on only while contexts remain, so the
            // null-iterator case ends here.
            do_loop = ((contextsIter != null) && contextsIter.hasNext());
        }

        return ret;
    }


    /**
     * Returns at the first reason found against a key lookup, after adding that reason to
     * warnings. Only restricted columns are checked for index or key status, but unrestricted key
     * columns are tracked too. Returning true means the restrictions fit getByKey.
     */
    public static boolean ValidForRecordRetriever(
            Map<String, String> expressions, 
            Type type, 
            List<String> attribute_columns, 
            boolean is_replicated, 
            KiConnection connection,
            List<String> warnings)
    {
        // missing_pk holds the last unrestricted primary key column, non_indexed the last
        // restricted column without an attribute index, non_pk_attribute the last restricted
        // indexed non-key column, and pk_with_inequality the last indexed primary key column with
        // an inequality.
        String missing_pk = "";
        String non_indexed = "";
        String non_pk_attribute = "";
        String pk_with_inequality = "";
        boolean has_shard_key = false;

        // compareTo above zero means the server version is older than REPLICATED_KEY_LOOKUP.
        if (   is_replicated
            && REPLICATED_KEY_LOOKUP.compareTo(connection.gpudbVersion()) > 0) {
            warnings.add("Key-lookup not supported on replicated tables for server version " + connection.gpudbVersion().toString());
            return false;
        }

        for (Type.Column column : type.getColumns())
        {
            String column_name = column.getName();

            boolean is_pk = column.hasProperty("primary_key");
            boolean is_sk = column.hasProperty("shard_key");

            has_shard_key = (has_shard_key || is_sk);

            if (expressions.containsKey(column_name))
            {
                boolean is_indexed = (attribute_columns.contains(column_name));

                // Each restricted column must be part of the primary key or carry an attribute
                // index; anything else needs a full query.
                if (   !is_pk
                    && !is_indexed )
                {
                    warnings.add("Could not use key-lookup due to column \"" + column_name + "\" not being a primary key nor having an attribute index");
                    return false;
                }

                // Stored values start with their operator, so anything not starting with "=", such
                // as ">=" or "<", counts as an inequality.
                boolean is_inequality = (!expressions.get(column_name).startsWith("="));

                if (   is_inequality
                    && is_sk )
                {
                    warnings.add("Could not use key-lookup due to inequality used on shard key column \"" + column_name + "\"");
                    return false;
                }

                // An inequality on a primary key column is allowed only when that column also has
                // an attribute index.
                if (is_inequality && is_pk)
                {
                    if (!is_indexed)
                    {
                        warnings.add("Could not use key-lookup due to inequality used on shard key column \"" + column_name + "\"");
                        return false;
                    }
                    else
                    {
                        pk_with_inequality = column_name;
                    }
                }

                if (!is_indexed)
                    non_indexed = column_name;
                else if (!is_pk)
                    non_pk_attribute = column_name;
            }
            else
            {
                // A non-replicated lookup needs every shard key column restricted.
                if (   !is_replicated
                    && is_sk)
                {
                    warnings.add("Could not use key-lookup due to missing shard-key column: \"" + column_name + "\"");
                    return false;
                }

                if (is_pk)
                    missing_pk = column_name;
            }
        }

        // Example: the primary key is (a, b) with no indexes, and only a is restricted. Then
        // non_indexed is "a" and missing_pk is "b", so the lookup is refused.
        if (   !non_indexed.isEmpty()
            && !missing_pk.isEmpty())
        {
            warnings.add("Could not use key-lookup due to not using all columns from the primary key (e.g., \"" + missing_pk + "\") or not all columns having an attribute index (e.g., \"" + non_indexed + "\")");
            return false;
        }

        // With the full primary key restricted, mixing an indexed non-key column with an unindexed
        // key column is refused.
        if (   missing_pk.isEmpty()
            && !non_pk_attribute.isEmpty()
            && !non_indexed.isEmpty())
        {
            warnings.add("Could not use key-lookup due to restricting both non-primary key and unindexed primary key columns (e.g., \"" + non_pk_attribute + "\")");
            return false;
        }

        // An indexed primary key column under an inequality is accepted only if every restricted
        // column is indexed and the table either has a shard key or is replicated.
        if (   !pk_with_inequality.isEmpty()
            && (   !non_indexed.isEmpty()
                || (   !has_shard_key
                    && !is_replicated) ) )
        {
            warnings.add("Could not use key-lookup due to inequalities used with primary key restriction for column \"" + pk_with_inequality + "\")");
            return false;
        }

        // With no shard key on a non-replicated table, the whole primary key must be restricted.
        if (   !is_replicated
            && !has_shard_key
            && !missing_pk.isEmpty() )
        {
            warnings.add("Could not use key-lookup due to missing shard-key column: \"" + missing_pk + "\"");
            return false;
        }

        return true;
    }


    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper retrievedData) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, column, offset, maxSize, retrievedData);

        // m_index must already point at a row, which doMoveToNextRow ensures by moving it from -1
        // to 0 on the first call.
        Record row = m_response.getData().get(m_index);
        // A key lookup has no connection settings, so its times and timestamps carry UTC.
        return KiResultSet.getDataImplementation(row, column, offset, maxSize, retrievedData, m_logger, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    @Override
    public long getRowCount() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only the rows in this one response are served, even if more records matched.
        return m_response.getData().size();
    }

    @Override
    public ArrayList<ColumnMetadata> getSelectColumns() {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_columns;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Compares the base class's current row with the size of this single response.
        return (getCurrentRow() + 1 < m_response.getData().size());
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
    }

    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // Example: with 3 rows, calls return true at indexes 0, 1 and 2 and false at 3.
        m_index++;
        // Stops once the index reaches the number of rows in the response.
        return (m_index < m_response.getData().size());
    }

    /**
     * Adds one metadata entry per type column, in column order; a NumericOverflowException is
     * logged and rethrown as a general driver error.
     */
    private void initializeColumns(Type type) throws Exception {
        LogUtilities.logFunctionEntrance(m_logger);

        try {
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
    /**
     * The whole key-lookup result; it is never refetched or replaced.
     */
    GetRecordsResponse<GenericRecord> m_response;
    /**
     * -1 means no row has been moved to yet.
     */
    int m_index = -1;
}
