package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs;

import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.CreateMetadataMessage;

/**
 * A metadata component to create: name() is its metadata type, sent as xsi:type, and writeTo
 * writes its children into the open metadata element.
 */
public interface MetadataComponent
{
   String name();

   void writeTo( CreateMetadataMessage message );
}
