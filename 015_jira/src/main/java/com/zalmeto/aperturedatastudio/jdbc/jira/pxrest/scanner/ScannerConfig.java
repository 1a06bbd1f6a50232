/*
 * Captures the scanning options of a Request in public final fields, once, in the constructor.
 * Each value comes from a protected read method over request.getConfigOptions(), so a subclass can
 * change the source of a single option. These overrides run from the superclass constructor,
 * before the subclass's own fields are initialised, so they cannot rely on those fields.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.JsonDataType;

public class ScannerConfig
{
  public final JsonDataType typeFactory;
  public final boolean useTzTypes;
  public final double threshold;
  public final int arrayNormalizationThreshold;
  public final int schemaFormat;
  public final int minVarcharSize;
  public final int maxVarcharSize;
  public final double defaultVarcharSize;
  public final int minBinarySize;
  public final int maxBinarySize;
  public final double defaultBinarySize;
  public final boolean detectBinary;
  
  public ScannerConfig(Request request)
  {
    // The cast throws ClassCastException if the request's type factory is not a JsonDataType.
    typeFactory = ((JsonDataType)request.getFactory().getTypeFactory());
    // Unboxing with intValue or doubleValue means SchemaFormat, Threshold and the minimum and
    // maximum size options must be set; a missing one throws NullPointerException here.
    schemaFormat = readSchemaFormat(request).intValue();
    useTzTypes = readUseTzTypes(request);
    threshold = readThreshold(request).doubleValue();
    arrayNormalizationThreshold = readArrayNormalizationThreshold(request);
    minVarcharSize = readMinVarcharSize(request).intValue();
    maxVarcharSize = readMaxVarcharSize(request).intValue();
    defaultVarcharSize = readDefaultVarcharSize(request);
    minBinarySize = readMinBinarySize(request).intValue();
    maxBinarySize = readMaxBinarySize(request).intValue();
    defaultBinarySize = readDefaultBinarySize(request);
    detectBinary = readDetectBinary(request);
  }
  
  protected boolean readDetectBinary(Request request) {
    return request.getConfigOptions().getBoolean("DetectBinary");
  }
  
  protected double readDefaultBinarySize(Request request) {
    return parseSize(request.getConfigOptions().getString("DefaultBinarySize"));
  }
  
  protected Integer readMaxBinarySize(Request request) {
    return request.getConfigOptions().getInteger("MaxBinarySize");
  }
  
  protected Integer readMinBinarySize(Request request) {
    return request.getConfigOptions().getInteger("MinBinarySize");
  }
  
  protected double readDefaultVarcharSize(Request request) {
    return parseSize(request.getConfigOptions().getString("DefaultVarcharSize"));
  }
  
  protected Integer readMaxVarcharSize(Request request) {
    return request.getConfigOptions().getInteger("MaxVarcharSize");
  }
  
  protected Integer readMinVarcharSize(Request request) {
    return request.getConfigOptions().getInteger("MinVarcharSize");
  }
  
  protected Double readThreshold(Request request) {
    return request.getConfigOptions().getDouble("Threshold");
  }
  
  protected int readArrayNormalizationThreshold(Request request) {
    Integer anThreshold = request.getConfigOptions().getInteger("ArrayNormalizationThreshold");
    // A missing or non-positive value maps to the largest int: 0 or -5 becomes 2147483647.
    return (anThreshold == null) || (anThreshold.intValue() <= 0) ? Integer.MAX_VALUE : anThreshold.intValue();
  }
  
  protected boolean readUseTzTypes(Request request) {
    return request.getConfigOptions().getBoolean("UseTZTypes");
  }
  
  protected Integer readSchemaFormat(Request request) {
    return request.getConfigOptions().getInteger("SchemaFormat");
  }
  
  /**
   * Keeps only digits and dots, then parses the rest: "255 bytes" gives 255.0 and null gives 0.0.
   * A value with no digits leaves "", and Double.parseDouble then throws NumberFormatException, as
   * it does for two dots.
   */
  protected static double parseSize(String val)
  {
    if (val == null) {
      return 0.0D;
    }
    return Double.parseDouble(StringUtils.retainChars(val, "0123456789."));
  }
  
  /**
   * Returns the same value as the public field.
   */
  public int getArrayNormalizationThreshold()
  {
    return arrayNormalizationThreshold;
  }
}
