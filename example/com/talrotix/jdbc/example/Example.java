package com.talrotix.jdbc.example;

import com.gpudb.GenericRecord;
import com.gpudb.RecordRetriever;
import com.gpudb.Type;
import com.talrotix.jdbc.core.KiConnection;
import com.talrotix.jdbc.core.KiPropertyKey;
import com.talrotix.jdbc.core.Version;
import com.talrotix.jdbc.dataengine.KiRecordRetriever;
import com.talrotix.jdbc.dataengine.KiResultSet;
import com.simba.dsi.dataengine.interfaces.IResultSet;
import com.simba.dsi.dataengine.utilities.ColumnMetadata;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the part of the driver's SDK and statement code: opens a connection, runs SQL and key
 * lookups, and walks their result sets. Settings may be added as KEY=VALUE arguments.
 */
public class Example {

    public static void main(String[] args) throws Exception
    {
        Map<String, String> settings = new HashMap<>();
        settings.put(KiPropertyKey.URL, "http://localhost:9191");
        // Two rows per fetch means the five inserted rows arrive over several pages, so printing
        // them goes past the first response.
        settings.put(KiPropertyKey.ROWS_PER_FETCH, "2");
        for (String arg : args) {
            // Each argument is split at its first '=', so "Schema=a=b" sets Schema to "a=b", and a
            // later duplicate key replaces an earlier one.
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        KiConnection connection = new KiConnection(settings);
        Map<String, String> options = new HashMap<>();
        String schema = connection.defaultSchema();
        if (schema != null)
        {
            // Offset 0 and limit 0 ask for no rows, which is enough for a statement that returns
            // none.
            connection.gpudb().executeSql("CREATE SCHEMA IF NOT EXISTS " + schema, 0, 0, "", new ArrayList<>(), options);
            options.put("current_schema", schema);
        }

        connection.gpudb().executeSql("CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(20), born DATE, wakes TIME, score DOUBLE)", 0, 0, "", new ArrayList<>(), options);
        // The null cells in these rows show how a null date, time or double comes back through
        // getData.
        Object[][] rows = {
            { 1, "Ada", "1815-12-10", "06:30:00", 9.5 },
            { 2, "Alan", "1912-06-23", "07:15:00", 8.25 },
            { 3, "Grace", "1906-12-09", null, 9.0 },
            { 4, "Edsger", "1930-05-11", "05:45:30", null },
            { 5, "Barbara", null, "08:00:00", 7.75 },
        };
        for (Object[] row : rows) {
            // Arrays.asList binds the five values of a row, in order, to the five '?' markers.
            connection.gpudb().executeSql("INSERT INTO people VALUES (?, ?, ?, ?, ?)", 0, 0, "", Arrays.asList(row), options);
        }

        int rowsPerFetch = connection.getSettingInt(KiPropertyKey.ROWS_PER_FETCH, 10000);
        String query = "SELECT * FROM people ORDER BY id";
        // Only the first page, at most rowsPerFetch rows, is in the response handed to
        // KiResultSet.
        print(new KiResultSet(connection.gpudb().executeSql(query, 0, rowsPerFetch, "", new ArrayList<>(), options), query, connection));

        // This Type mirrors the people table in the stored forms the client uses: born and wakes
        // are strings tagged date and time, and id is both primary and shard key.
        List<Type.Column> columns = new ArrayList<>();
        columns.add(new Type.Column("id", Integer.class, "primary_key", "shard_key"));
        columns.add(new Type.Column("name", String.class));
        columns.add(new Type.Column("born", String.class, "date"));
        columns.add(new Type.Column("wakes", String.class, "time"));
        columns.add(new Type.Column("score", Double.class));
        Type type = new Type(columns);
        Map<String, String> expressions = Map.of("id", "= ?");
        List<String> warnings = new ArrayList<>();
        // On refusal the reason is added to warnings, and only the first reason is printed.
        boolean valid = KiRecordRetriever.ValidForRecordRetriever(expressions, type, new ArrayList<>(), false, connection, warnings);
        System.out.println("Key lookup on id = ?: " + (valid ? "valid" : warnings.get(0)));

        List<ExecutionContext> contexts = new ArrayList<>();
        // One ExecutionContext per id, each holding one integer parameter, makes the lookup run
        // twice, once for id 2 and once for id 4.
        for (int id : new int[] { 2, 4 }) {
            DataWrapper value = new DataWrapper();
            value.setInteger(id);
            ArrayList<ParameterInputValue> inputs = new ArrayList<>();
            inputs.add(new ParameterInputValue(value));
            contexts.add(new ExecutionContext(inputs));
        }
        RecordRetriever<GenericRecord> retriever = new RecordRetriever<>(connection.gpudb(), "people", type);
        // A null ILogger is not needed here because the connection's own log is passed.
        for (IResultSet result : KiRecordRetriever.recordRetrieverResults(retriever, expressions, List.of("id"), new ExecutionContexts(contexts), connection.getConnectionLog(), type, false)) {
            print(result);
        }

        System.out.println("Version " + Version.versionString);
    }

    /**
     * Prints each column's name and SQL type name, the row count, and then every row until
     * moveToNextRow reports no more.
     */
    private static void print(IResultSet result) throws Exception
    {
        List<String> header = new ArrayList<>();
        for (ColumnMetadata column : result.getSelectColumns()) {
            header.add(column.getName() + " " + column.getTypeMetadata().getTypeName());
        }
        System.out.println(String.join(" | ", header) + "  (" + result.getRowCount() + " rows)");
        while (result.moveToNextRow()) {
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < header.size(); c++) {
                DataWrapper cell = new DataWrapper();
                // This reads column c from character offset 0, at most 1000 characters, so longer
                // text would be cut.
                result.getData(c, 0, 1000, cell);
                cells.add(String.valueOf(cell.getObject()));
            }
            System.out.println(String.join(" | ", cells));
        }
        // Closing the cursor also drops the server tables that the result left behind, such as its
        // paging table.
        result.closeCursor();
    }
}
