/*
 * Parses a dotted version into numeric parts once, at construction, and compares two versions over
 * the longer part count. KiConnection uses it to test the server for schema support.
 */
package com.talrotix.jdbc.core;

/**
 * A dotted version such as 7.1.2.0, compared part by part as numbers; a missing part counts as 0.
 */
public class VersionObject implements Comparable<VersionObject> {

    public VersionObject(String version)
    {
        m_version = version;
        String[] parts = version.split("\\.");
        m_parts = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not a plain number, such as "1-rc", makes Long.parseLong throw
            // NumberFormatException.
            m_parts[i] = Long.parseLong(parts[i]);
        }
    }

    @Override
    public int compareTo(VersionObject other)
    {
        for (int i = 0; i < Math.max(m_parts.length, other.m_parts.length); i++) {
            int result = Long.compare(part(i), other.part(i));
            if (result != 0)
            {
                return result;
            }
        }
        return 0;
    }

    @Override
    public String toString()
    {
        return m_version;
    }

    private long part(int index)
    {
        return ((index < m_parts.length) ? m_parts[index] : 0);
    }

    private final String m_version;
    private final long[] m_parts;
}
