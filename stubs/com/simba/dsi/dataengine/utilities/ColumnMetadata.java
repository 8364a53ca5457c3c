// Stand-in for the driver SDK (not the real SDK): a result column's name and type metadata.
package com.simba.dsi.dataengine.utilities;

public class ColumnMetadata {

    private final TypeMetadata m_typeMetadata;
    private String m_name;

    public ColumnMetadata(TypeMetadata typeMetadata) {
        m_typeMetadata = typeMetadata;
    }

    public TypeMetadata getTypeMetadata() {
        return m_typeMetadata;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }
}
