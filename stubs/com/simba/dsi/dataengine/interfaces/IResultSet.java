// Stand-in for the driver SDK (not the real SDK): what a caller of a result set uses.
package com.simba.dsi.dataengine.interfaces;

import com.simba.dsi.dataengine.utilities.ColumnMetadata;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.support.exceptions.ErrorException;

import java.util.ArrayList;

public interface IResultSet {
    ArrayList<ColumnMetadata> getSelectColumns();

    boolean moveToNextRow() throws ErrorException;

    boolean getData(int column, long offset, long maxSize, DataWrapper retrievedData) throws ErrorException;

    long getRowCount();

    boolean hasRowCount();

    boolean hasMoreRows() throws ErrorException;

    void closeCursor();
}
