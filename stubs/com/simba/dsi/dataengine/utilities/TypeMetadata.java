// Stand-in for the driver SDK (not the real SDK): a column's SQL type code and type name.
package com.simba.dsi.dataengine.utilities;

import com.simba.dsi.exceptions.NumericOverflowException;

public class TypeMetadata {

    private final short m_type;
    private final String m_typeName;

    private TypeMetadata(short type, String typeName) {
        m_type = type;
        m_typeName = typeName;
    }

    /**
     * SQL type codes are kept as shorts; a code that does not fit overflows.
     */
    public static TypeMetadata createTypeMetadata(int type, String typeName) throws NumericOverflowException {
        if (type != (short) type)
        {
            throw new NumericOverflowException("SQL type " + type + " does not fit a short");
        }
        return new TypeMetadata((short) type, typeName);
    }

    public short getType() {
        return m_type;
    }

    public String getTypeName() {
        return m_typeName;
    }
}
