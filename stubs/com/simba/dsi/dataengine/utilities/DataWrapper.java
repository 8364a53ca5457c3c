// Stand-in for the driver SDK (not the real SDK): one value with its SQL type.
package com.simba.dsi.dataengine.utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class DataWrapper {

    private int m_type = Types.NULL;
    private Object m_object;

    private void set(int type, Object value) {
        m_type = type;
        m_object = value;
    }

    public void setNull(int type) { set(type, null); }

    public void setVarChar(String value) { set(Types.VARCHAR, value); }

    public void setDate(Date value) { set(Types.DATE, value); }

    public void setTime(Time value) { set(Types.TIME, value); }

    public void setTimestamp(Timestamp value) { set(Types.TIMESTAMP, value); }

    public void setBigInt(BigInteger value) { set(Types.BIGINT, value); }

    public void setBigInt(long value) { set(Types.BIGINT, value); }

    public void setNumeric(BigDecimal value) { set(Types.DECIMAL, value); }

    public void setBoolean(boolean value) { set(Types.BOOLEAN, value); }

    public void setTinyInt(short value) { set(Types.TINYINT, value); }

    public void setSmallInt(int value) { set(Types.SMALLINT, value); }

    public void setInteger(long value) { set(Types.INTEGER, value); }

    public void setFloat(float value) { set(Types.REAL, value); }

    public void setDouble(double value) { set(Types.DOUBLE, value); }

    public void setBinary(byte[] value) { set(Types.VARBINARY, value); }

    public int getType() {
        return m_type;
    }

    public Object getObject() {
        return m_object;
    }
}
