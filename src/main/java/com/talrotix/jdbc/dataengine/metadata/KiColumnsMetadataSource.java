/*
 * Maps a column of the client's Type to SDK column metadata. The column's Java class picks a
 * family and its properties narrow it. The JDBC name of the chosen type becomes the type name.
 */
package com.talrotix.jdbc.dataengine.metadata;

import com.gpudb.Type;
import com.simba.dsi.dataengine.utilities.ColumnMetadata;
import com.simba.dsi.dataengine.utilities.TypeMetadata;
import com.simba.dsi.exceptions.NumericOverflowException;

import java.sql.JDBCType;
import java.sql.Types;

public class KiColumnsMetadataSource {

    /**
     * The column's name and SQL type from its stored Java type and properties, matching what
     * KiResultSet.getDataImplementation writes for it.
     */
    public static ColumnMetadata columnMetadataFromGPUdb(Type.Column column) throws NumericOverflowException
    {
        int type;
        // The match is on the simple class name, so any class named String or Integer takes these
        // branches.
        switch (column.getType().getSimpleName())
        {
            case "String":
                // The first property that matches wins, so a String column tagged both date and
                // time is reported as DATE.
                type = column.hasProperty("date") ? Types.DATE
                     : column.hasProperty("time") ? Types.TIME
                     : column.hasProperty("datetime") ? Types.TIMESTAMP
                     : column.hasProperty("ulong") ? Types.BIGINT
                     : column.hasProperty("decimal") ? Types.DECIMAL
                     : Types.VARCHAR;
                break;

            case "Integer":
                // An Integer column tagged boolean becomes BOOLEAN even if it also has int8 or
                // int16.
                type = column.hasProperty("boolean") ? Types.BOOLEAN
                     : column.hasProperty("int8") ? Types.TINYINT
                     : column.hasProperty("int16") ? Types.SMALLINT
                     : Types.INTEGER;
                break;

            case "Long":
                type = (column.hasProperty("timestamp") ? Types.TIMESTAMP : Types.BIGINT);
                break;

            case "Float":
                type = Types.REAL;
                break;

            case "Double":
                type = Types.DOUBLE;
                break;

            case "ByteBuffer":
                type = Types.VARBINARY;
                break;

            default:
                // Reading such a column fails with UNKNOWN_TYPE_ERR.
                type = Types.OTHER;
        }

        // JDBCType gives names such as VARCHAR, DOUBLE or OTHER, which is what the tests see as
        // column type names.
        ColumnMetadata metadata = new ColumnMetadata(TypeMetadata.createTypeMetadata(type, JDBCType.valueOf(type).getName()));
        metadata.setName(column.getName());
        return metadata;
    }
}
