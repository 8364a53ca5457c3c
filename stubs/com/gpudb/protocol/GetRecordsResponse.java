// Stand-in for the database's Java client (client and server in one, on in-memory H2): the rows
// of a key lookup.
package com.gpudb.protocol;

import java.util.List;

public class GetRecordsResponse<T> {

    private final List<T> m_data;

    public GetRecordsResponse(List<T> data) {
        m_data = data;
    }

    public List<T> getData() {
        return m_data;
    }

    public long getTotalNumberOfRecords() {
        return m_data.size();
    }
}
