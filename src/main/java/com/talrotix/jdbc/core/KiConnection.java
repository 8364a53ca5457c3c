package com.talrotix.jdbc.core;

import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;
import com.simba.support.ILogger;

import java.util.Map;

/**
 * A connection: its settings, keyed by the KiPropertyKey names, and its database client.
 */
public class KiConnection {

    /**
     * The first server version with schemas.
     */
    private static final VersionObject DEFAULT_SCHEMA_SUPPORT = new VersionObject("7.1.0.0");

    public KiConnection(Map<String, String> settings) throws GPUdbException
    {
        m_settings = settings;
        int logLevel = getSettingInt(KiPropertyKey.LOG_LEVEL, 0);
        m_logger = () -> logLevel;
        m_gpudb = new GPUdb(getSettingString(KiPropertyKey.URL));
    }

    public ILogger getConnectionLog()
    {
        return m_logger;
    }

    /**
     * The setting's value, or null when it is not given.
     */
    public String getSettingString(String key)
    {
        return m_settings.get(key);
    }

    public int getSettingInt(String key, int defaultValue)
    {
        String value = getSettingString(key);
        return ((value != null) ? Integer.parseInt(value.trim()) : defaultValue);
    }

    public GPUdb gpudb()
    {
        return m_gpudb;
    }

    public String defaultSchema()
    {
        return getSettingString(KiPropertyKey.SCHEMA);
    }

    public VersionObject gpudbVersion()
    {
        return new VersionObject(m_gpudb.getServerVersion());
    }

    public boolean supportsDefaultSchema()
    {
        return (gpudbVersion().compareTo(DEFAULT_SCHEMA_SUPPORT) >= 0);
    }

    /**
     * Renders an options map for the log lines.
     */
    public static String MapToString(Map<String, String> map)
    {
        return String.valueOf(map);
    }

    private final Map<String, String> m_settings;
    private final ILogger m_logger;
    private final GPUdb m_gpudb;
}
