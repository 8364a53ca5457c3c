/*
 * Tests KiRecordRetriever on a table t, created once for the class in a new in-memory database.
 * ValidForRecordRetriever is checked for when it allows a key lookup and for the single reason it
 * gives when it refuses. recordRetrieverResults is checked for giving one result set per parameter
 * set, and for how it binds and filters. The sql and rows helpers come from KiResultSetTest. All
 * tests share one connection, and the server version set by one test stays set for the tests that
 * run after it.
 */
package com.talrotix.jdbc.dataengine;

import com.gpudb.GenericRecord;
import com.gpudb.RecordRetriever;
import com.gpudb.Type;
import com.talrotix.jdbc.core.KiConnection;
import com.simba.dsi.dataengine.interfaces.IResultSet;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.support.exceptions.ErrorException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.talrotix.jdbc.dataengine.KiResultSetTest.rows;
import static com.talrotix.jdbc.dataengine.KiResultSetTest.sql;
import static org.junit.Assert.*;

public class KiRecordRetrieverTest {

    /**
     * This connection is shared by every test, including any server version a test sets on its
     * client.
     */
    private static KiConnection s_connection;

    @BeforeClass
    public static void createTable() throws Exception {
        s_connection = KiResultSetTest.connect();
        // The key is (k, p), and two rows have k = 1, so a lookup on k alone matches two rows.
        sql(s_connection, "CREATE TABLE t (k INT, p VARCHAR(9), name VARCHAR(9), PRIMARY KEY (k, p))");
        // The doubled quote is SQL escaping, so the stored name is O'Brien.
        sql(s_connection, "INSERT INTO t VALUES (1, 'a', 'O''Brien'), (1, 'b', 'Smith'), (2, 'a', 'Jones')");
    }

    /** k and p are the primary key, k also the shard key when sharded. */
    private static Type type(boolean sharded) {
        // When sharded is false, k gets an empty property in place of shard_key, leaving no shard
        // key column.
        return new Type(List.of(new Type.Column("k", Integer.class, "primary_key", sharded ? "shard_key" : ""),
                new Type.Column("p", String.class, "primary_key"), new Type.Column("name", String.class)));
    }

    /** Looks t up with one parameter set per array of values (none when sets is null). */
    private static List<IResultSet> lookup(Map<String, String> expressions, List<String> order, boolean replicated, String[]... sets) throws Exception {
        List<ExecutionContext> contexts = new ArrayList<>();
        // A null sets argument passes null contexts, but calling with no arrays passes an empty
        // list of contexts; the test expects no result sets for the empty list.
        for (String[] set : ((sets != null) ? sets : new String[0][])) {
            ArrayList<ParameterInputValue> inputs = new ArrayList<>();
            for (String value : set) {
                DataWrapper data = new DataWrapper();
                // Every value is bound as a VARCHAR, even one meant for the integer column k.
                data.setVarChar(value);
                inputs.add(new ParameterInputValue(data));
            }
            contexts.add(new ExecutionContext(inputs));
        }
        // The retriever and the lookup always use the sharded type, and the logger passed is null.
        return KiRecordRetriever.recordRetrieverResults(new RecordRetriever<GenericRecord>(s_connection.gpudb(), "t", type(true)),
                expressions, order, ((sets != null) ? new ExecutionContexts(contexts) : null), null, type(true), replicated);
    }

    /** The one reason given for a refusal, or null when the lookup is valid. */
    private static String refusal(Map<String, String> expressions, List<String> indexed, boolean sharded, boolean replicated) {
        List<String> warnings = new ArrayList<>();
        boolean valid = KiRecordRetriever.ValidForRecordRetriever(expressions, type(sharded), indexed, replicated, s_connection, warnings);
        // A valid lookup must leave no warnings and a refused one exactly one.
        assertEquals(valid ? 0 : 1, warnings.size());
        return (valid ? null : warnings.get(0));
    }

    @Test
    public void decidesWhetherKeyLookupServes() {
        Map<String, String> full = Map.of("k", "= 1", "p", "= 'a'");
        // A full primary-key match on a sharded, non-replicated table is accepted.
        assertNull(refusal(full, List.of(), true, false));
        s_connection.gpudb().setServerVersion("7.1.1.9");
        assertEquals("Key-lookup not supported on replicated tables for server version 7.1.1.9", refusal(full, List.of(), true, true));
        s_connection.gpudb().setServerVersion("7.1.2.0");
        assertNull(refusal(full, List.of(), true, true));
    }

    @Test
    public void runsOneLookupPerParameterSet() throws Exception {
        // Two parameter sets give two result sets in the same order, each set giving its values
        // for k and name in the order of the list passed.
        List<IResultSet> results = lookup(Map.of("k", "= ?", "name", "= ?"), List.of("k", "name"), false,
                new String[] { "1", "O'Brien" }, new String[] { "2", "Jones" });
        assertEquals(2, results.size());
        assertEquals(1, results.get(0).getRowCount());
        assertTrue(results.get(0).hasMoreRows());
        // Column index 2 is name, so a result carries all of t's columns, not just the ones looked
        // up.
        assertEquals("name", results.get(0).getSelectColumns().get(2).getName());
        // k comes back as the Long 1L though it is stored as an Integer, as plain Integer columns
        // do in KiResultSetTest.
        assertEquals(List.of(List.of(1L, "a", "O'Brien")), rows(results.get(0)));
        assertFalse(results.get(0).hasMoreRows());
        assertEquals(List.of(List.of(2L, "a", "Jones")), rows(results.get(1)));

        // A literal value with null contexts still runs once and returns both rows with k = 1.
        assertEquals(2, rows(lookup(Map.of("k", "= '1'"), List.of(), false, (String[][]) null).get(0)).size());
        // Passing no parameter sets yields an empty list, not one empty result.
        assertTrue(lookup(Map.of("k", "= ?"), List.of("k"), false).isEmpty());
        // On a replicated table k is filtered on, and a value bound to it must be a number.
        assertEquals(2, rows(lookup(Map.of("k", "= ?"), List.of("k"), true, new String[] { "1" }).get(0)).size());
        // Binding the text "k" to k on a replicated table fails in number parsing instead of
        // matching nothing.
        assertThrows(NumberFormatException.class, () -> lookup(Map.of("k", "= ?"), List.of("k"), true, new String[] { "k" }));

        ErrorException e = assertThrows(ErrorException.class, () -> lookup(Map.of("k", ">= 1"), List.of(), false, (String[][]) null));
        // An inequality on the shard column makes the lookup itself throw, with the General error
        // prefix.
        assertEquals("General error: Cannot query shard column \"k\" key with inequality operator '>='", e.getMessage());
    }

    @Test
    public void refusesWithOneReason() {
        // name is neither a primary key nor indexed, so it cannot be used in a key lookup.
        assertRefused("\"name\" not being a primary key nor having an attribute index", Map.of("k", "= 1", "name", "= 'x'"), List.of(), true);
        assertRefused("inequality used on shard key column \"k\"", Map.of("k", "> 1"), List.of("k"), true);
        assertRefused("inequality used on shard key column \"p\"", Map.of("k", "= 1", "p", "> 'a'"), List.of(), true);
        assertRefused("missing shard-key column: \"k\"", Map.of("p", "= 'a'"), List.of(), true);
        // k alone leaves p, the other primary-key column, unrestricted.
        assertRefused("all columns from the primary key (e.g., \"p\")", Map.of("k", "= 1"), List.of(), true);
        // name is indexed but the primary key is also fully restricted, and this is refused for
        // naming an extra, unindexed column.
        assertRefused("unindexed primary key columns (e.g., \"name\")", Map.of("k", "= 1", "p", "= 'a'", "name", "= 'x'"), List.of("name"), true);
        assertRefused("inequalities used with primary key restriction for column \"p\"", Map.of("k", "= 1", "p", "> 'a'"), List.of("p"), true);
        // With no shard_key property, the test expects the unrestricted primary-key column p to be
        // named as the missing shard-key column.
        assertRefused("missing shard-key column: \"p\"", Map.of("k", "= 1"), List.of("k"), false);
    }

    private static void assertRefused(String reason, Map<String, String> expressions, List<String> indexed, boolean sharded) {
        String refusal = refusal(expressions, indexed, sharded, false);
        // Only that the reason is contained is checked, so the wording around it may change, and
        // the full refusal is shown when the check fails.
        assertTrue(refusal, refusal.contains(reason));
    }
}
