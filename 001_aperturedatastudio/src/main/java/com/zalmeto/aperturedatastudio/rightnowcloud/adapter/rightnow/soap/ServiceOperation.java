/*
 * Lists the SOAP operations the adapter can call, each with its wire name, a numeric code and the
 * name of its response element.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

public enum ServiceOperation {
  /**
   * Codes run from 0 to 11 in declaration order, matching each constant's ordinal.
   */
  QUERYCSV("QueryCSV", 0, "QueryCSVResponse"),
  QUERYOBJECTS("QueryObjects", 1, "QueryObjectsResponse"),
  GETMETADATA("GetMetaData", 2, "GetMetaDataResponse"),
  CREATE("Create", 3, "CreateResponse"),
  DESTROY("Destroy", 4, "DestroyResponse"),
  UPDATE("Update", 5, "UpdateResponse"),
  GETMETADATALASTCHANGETIME("GetMetaDataLastChangeTime", 6, "GetMetaDataLastChangeTimeResponse"),
  GETFILEDATA("GetFileData", 7, "GetFileDataResponse"),
  GETMETADATAFORCLASS("GetMetaDataForClass", 8, "GetMetaDataForClassResponse"),
  RUNANALYTICSREPORT("RunAnalyticsReport", 9, "RunAnalyticsReportResponse"),
  GETVALUESFORNAMEDIDHIERARCHY("GetValuesForNamedIDHierarchy", 10, "GetValuesForNamedIDHierarchyResponse"),
  GETVALUESFORNAMEDID("GetValuesForNamedID", 11, "GetValuesForNamedIDResponse");

  private static String REVISION = "$Revision$";

  private final String operationName;
  private final int code;
  private final String responseName;

  ServiceOperation(String opName, int code, String response) {
    operationName = opName;
    this.code = code;
    responseName = response;
  }

  @Override
  public String toString() {
    return operationName;
  }

  public int getCode() {
    return code;
  }

  /**
   * The response element name, for example GetFileDataResponse for GETFILEDATA.
   */
  public String getResponseName() {
    return responseName;
  }
}
