/*
 * Declares the text keys under which connection and driver settings are looked up, as public
 * constants on a subclass of DSIPropertyKey, so the inherited keys can also be reached through
 * this class. The comments sort the constants into four groups: basic connection keys, driver
 * value settings, server-side options and server-side chooser properties. Each constant holds only
 * its literal key text, with no default value or type.
 */
package com.talrotix.jdbc.core;

import com.simba.dsi.utilities.DSIPropertyKey;

@SuppressWarnings( { "checkstyle:Indentation" })
public class KiPropertyKey extends DSIPropertyKey {

    // Basic connection properties
    public static final String URL = "URL";
    public static final String PRIMARY_URL = "PrimaryURL";
    // The stored texts are the short forms "UID" and "PWD", not the constant names, so property
    // maps must use those spellings.
    public static final String USERNAME = "UID";
    public static final String PASSWORD = "PWD";
    public static final String TIMEOUT = "Timeout";
    // Both certificate keys carry an "SslCA" prefix in their text that the constant names lack.
    public static final String CERT_PATH = "SslCACertPath";
    public static final String CERT_PASSWORD = "SslCACertPassword";

    // Driver value settings
    public static final String COMBINE_PREPARE_AND_EXECUTE = "CombinePrepareAndExecute";
    public static final String COMBINE_RESULTS = "CombineResults";
    public static final String DISABLE_AUTO_DISCOVERY = "DisableAutoDiscovery";
    public static final String DISABLE_FAILOVER = "DisableFailover";
    public static final String DISABLE_MULTIHEAD_INSERT = "DisableMultiheadInsert";
    public static final String FAKE_TRANSACTIONS = "FakeTransactions";
    public static final String LIMIT = "Limit";
    public static final String LOG_LEVEL = "LogLevel";
    public static final String NO_SYNC = "NoSync";
    public static final String READ_ONLY = "ReadOnly";
    public static final String ROWS_PER_FETCH = "RowsPerFetch";
    public static final String ROWS_PER_INSERTION = "RowsPerInsertion";
    public static final String SCHEMA = "Schema";
    public static final String SSL_ALLOW_HOST_MISMATCH = "SslAllowHostMismatch";
    public static final String TIME_ZONE_OVERRIDE = "TimeZoneOverride";
    public static final String TRUNCATE_STRINGS = "TruncateStrings";
    public static final String TRUSTED_STORE_PATH = "TrustedStorePath";
    public static final String USE_KEY_LOOKUP = "UseKeyLookup";

    // Server-side options
    public static final String TTL = "TTL";
    public static final String PAGING_TABLE_TTL = "PagingTableTtl";

    // Server-side chooser properties
    public static final String COST_BASED_OPTIMIZATION = "CostBasedOptimization";
    public static final String DISTRIBUTED_JOINS = "DistributedJoins";
    public static final String LATE_MATERIALIZATION = "LateMaterialization";
    public static final String PARALLEL_EXECUTION = "ParallelExecution";
    public static final String PLAN_CACHE = "PlanCache";
    public static final String RESULTS_CACHING = "ResultsCaching";
    // The key text is singular although the constant name is plural, so callers must match the
    // string value.
    public static final String RULE_BASED_OPTIMIZATIONS = "RuleBasedOptimization";
    // The same singular form holds here.
    public static final String SSQ_OPTIMIZATIONS = "SsqOptimization";
    public static final String UPDATE_ON_EXISTING_PK = "UpdateOnExistingPk";
    public static final String VALIDATE_CHANGE = "ValidateChange";
}
