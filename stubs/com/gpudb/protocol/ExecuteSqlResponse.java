// Stand-in for the database's Java client (client and server in one, on in-memory H2): the answer
// to one SQL statement, a page of its rows for a query.
package com.gpudb.protocol;

import com.gpudb.Record;
import com.gpudb.Type;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecuteSqlResponse {

    private final Type m_dataType;
    private final List<Record> m_data;
    private final long m_totalNumberOfRecords;
    private final String m_pagingTable;
    private final long m_countAffected;
    private final Map<String, String> m_info = new HashMap<>();

    public ExecuteSqlResponse(Type dataType, List<Record> data, long totalNumberOfRecords, String pagingTable, long countAffected) {
        m_dataType = dataType;
        m_data = data;
        m_totalNumberOfRecords = totalNumberOfRecords;
        m_pagingTable = pagingTable;
        m_countAffected = countAffected;
    }

    public Type getDataType() {
        return m_dataType;
    }

    public List<Record> getData() {
        return m_data;
    }

    public long getTotalNumberOfRecords() {
        return m_totalNumberOfRecords;
    }

    /**
     * True when rows remain past this page; they are kept in the paging table.
     */
    public boolean getHasMoreRecords() {
        return !m_pagingTable.isEmpty();
    }

    public String getPagingTable() {
        return m_pagingTable;
    }

    public long getCountAffected() {
        return m_countAffected;
    }

    public Map<String, String> getInfo() {
        return m_info;
    }
}
