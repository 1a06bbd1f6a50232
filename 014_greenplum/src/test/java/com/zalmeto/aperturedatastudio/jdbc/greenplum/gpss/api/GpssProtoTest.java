package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.Descriptors;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The stored descriptor of gpss.proto and the encoding of the Open request it describes.
 */
class GpssProtoTest {

  @Test
  void theDescriptorHoldsTheServiceAndTheRelationTypes() {
    Descriptors.ServiceDescriptor service = GpssProto.getDescriptor().findServiceByName("Gpss");
    assertEquals(8, service.getMethods().size());
    assertEquals("OpenRequest", service.findMethodByName("Open").getInputType().getName());
    assertEquals(255, ObjectType.Other.getValueDescriptor().getNumber());
  }

  @Test
  void anOpenRequestReadsBackAsWritten() throws Exception {
    ConnectionConfig session = ConnectionConfig.parser().parseFrom(new byte[]{10, 2, 'i', 'd'});
    OpenRequest open = OpenRequest.newBuilder()
        .setConfig(session)
        .setSchemaName("s")
        .setTableName("t")
        .setInsertOption(InsertOption.newBuilder().addInsertColumns("a").setErrorLimitCount(5L).build())
        .build();

    OpenRequest read = OpenRequest.parseFrom(open.toByteArray());

    assertEquals(open, read);
    assertEquals(OpenRequest.OptionCase.INSERTOPTION, read.getOptionCase());
    assertEquals(4, read.getAllFields().size());
    assertEquals("id", read.getConfig().getField(read.getConfig().getDescriptorForType().findFieldByNumber(1)));
  }
}
