package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.S4HanaDriver;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ConnectSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ReadSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaColumn;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** Selected columns are found among the columns as read, by identity. */
class ColumnMapperTest {

    @Test
    void selectedColumnsMapToReadPositions() {
        PropertySet props = new PropertySet(new Properties());
        ODataSession session = new ODataSession(new S4HanaDriver(), new ConnectSpec("http://localhost/svc"), props, props,
                                                new MetaSource("test"));
        ODataSchema schema = new ODataSchema(null);
        ODataProperty a = new ODataProperty(schema, ODataInternalType.forEdmName("String"));
        ODataProperty b = new ODataProperty(schema, ODataInternalType.forEdmName("Int32"));
        ODataProperty c = new ODataProperty(schema, ODataInternalType.forEdmName("Time"));

        ColumnMapper mapper = new ColumnMapper(session, new ReadSpec(() -> schema, new Object[] { a, b, c },
                                                                     new MetaColumn[] { c, a })) {
            @Override
            public int getFieldCount() {
                return columnIndexes.length;
            }
        };
        assertArrayEquals(new int[] { 2, 0 }, mapper.columnIndexes);
        assertSame(schema, mapper.schema);

        ReadSpec missing = new ReadSpec(() -> schema, new Object[] { a }, new MetaColumn[] { b });
        assertThrows(IllegalStateException.class, () -> new ColumnMapper(session, missing) {
            @Override
            public int getFieldCount() {
                return 0;
            }
        });
        session.close();
    }
}
