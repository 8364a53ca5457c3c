// Stand-in for the driver SDK (not the real SDK): a forward-only result set that keeps the current
// row and leaves moving and closing to its subclass.
package com.simba.dsi.dataengine.impl;

import com.simba.dsi.dataengine.interfaces.IResultSet;
import com.simba.support.exceptions.ErrorException;

public abstract class DSISimpleResultSet implements IResultSet {

    private long m_currentRow = -1;

    @Override
    public boolean moveToNextRow() throws ErrorException {
        boolean moved = doMoveToNextRow();
        if (moved)
        {
            m_currentRow++;
        }
        return moved;
    }

    @Override
    public void closeCursor() {
        doCloseCursor();
    }

    /**
     * -1 before the first row, 0 on it.
     */
    protected long getCurrentRow() {
        return m_currentRow;
    }

    protected abstract boolean doMoveToNextRow() throws ErrorException;

    protected abstract void doCloseCursor();
}
