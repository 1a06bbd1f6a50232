/*
 * Parses a column specification string into a name and an optional label. The spec describes a
 * plain column, an array, or a map with a value type, precision, scale, map label and map format.
 * The constructor walks the string one character at a time through the ParseState machine and
 * collects the parts in builders. A backslash escapes one character in the name, label, map label
 * and map format, and escape produces strings that read back that way. closeType tracks the
 * bracket still open, so an unterminated spec fails with 9806, while other malformed input fails
 * with codes 9801 to 9805. afterwards arraySize selects arrayType, and a ColumnTypeSpec dataType
 * is built for maps only.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException2;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.JsonDataType;

public class TypeSpec
{
  /**
   * Each state names what the next character may be; DONE rejects every further character with
   * 9805.
   */
  private static enum ParseState
  {
    NAME, LABEL, ARRAY_OR_MAP, 
    MAP, ARRAY, PRECISION, SCALE, MAP_LABEL_OR_FORMAT_OR_END,
    MAP_LABEL, MAP_FORMAT, MAP_FORMAT_OR_END, MAP_END,
    MAP_FORMAT_OR_HASH, HASH_MODIFIER, DONE;
  }
  

  private final String name;
  
  private final String label;
  private final String typeName;
  private final String mapLabel;
  private final String mapFormat;
  
  /**
   * -2 means a plain column, -1 a map section "{...}", 0 "[]" and n greater than 0 "[n]".
   */
  private final int arraySize;
  private final int precision;
  private final int scale;
  
  /**
   * Null unless the spec has a map section.
   */
  private final ColumnTypeSpec dataType;
  private ColumnTypeSpec arrayType = null;
  


  public String getName()
  {
    return name;
  }
  
  public String getLabel() {
    return label;
  }
  
  public String getTypeName() {
    return typeName;
  }
  
  public String getMapLabel() {
    return mapLabel;
  }
  
  public String getMapFormat() {
    return mapFormat;
  }
  
  /**
   * True for "[]" and "[n]".
   */
  public boolean isArray()
  {
    return arraySize >= 0;
  }
  
  /**
   * True exactly for the map form, because arraySize is -1 only after a '{' section.
   */
  public boolean isUnboundedArray()
  {
    return arraySize == -1;
  }
  
  /**
   * Clamps the map value -1 and the plain value -2 to 0.
   */
  public int getArrayLength()
  {
    return Math.max(0, arraySize);
  }
  
  public int getPrecision()
  {
    return precision;
  }
  
  public int getScale()
  {
    return scale;
  }
  
  public void setArrayType(ColumnTypeSpec arrayType)
  {
    this.arrayType = arrayType;
  }
  
  public ColumnTypeSpec getArrayType()
  {
    return arrayType;
  }
  
  public ColumnTypeSpec getDataType()
  {
    return dataType;
  }
  
  /**
   * For example, "price<Price>{Decimal(10,2)}" gives name "price", label "Price", type "Decimal",
   * precision 10, scale 2 and arrayType MAP.
   */
  public TypeSpec(String raw)
      throws ApiException2
  {
    StringBuilder name = new StringBuilder();
    StringBuilder label = new StringBuilder();
    StringBuilder typeName = new StringBuilder();
    StringBuilder mapLabel = new StringBuilder();
    StringBuilder mapFormat = new StringBuilder();
    // -2 until a '{' or '[' section is parsed
    int arraySize = -2;
    int precision = -2;
    int scale = -2;
    
    // opening bracket still waiting for its closing counterpart, blank if none
    char closeType = ' ';
    
    ParseState state = ParseState.NAME;
    
    int i = 0;
    while (i < raw.length())
    {
      char c = raw.charAt(i);
      
      switch (state)
      {
      case NAME: 
        // Only a backslash that is not the last character escapes; a trailing backslash is kept
        // literally.
        if ((c == '\\') && (i < raw.length() - 1))
        {
          i++;
          name.append(raw.charAt(i));
        } else {
          switch (c)
          {
          // A ',' after the name moves to HASH_MODIFIER, which skips every character except '['
          // and ','.
          case ',': 
            state = ParseState.HASH_MODIFIER;
            break;
          case '<': 
            closeType = c;
            state = ParseState.LABEL;
            break;
          case '{': 
            if (name.length() == 0)
            {
              // placeholder name for an unnamed map
              name.append('~');
            }
            closeType = c;
            
            state = ParseState.MAP;
            break;
          case '[': 
            closeType = c;
            state = ParseState.ARRAY;
            break;
          default: 
            name.append(c);
          }
          
        }
        break;
      case LABEL: 
        if ((c == '\\') && (i < raw.length() - 1))
        {
          i++;
          c = raw.charAt(i);
          label.append(c);
        } else if (c == '>') {
          closeType = ' ';
          state = ParseState.ARRAY_OR_MAP;
        } else {
          label.append(c);
        }
        break;
      case ARRAY_OR_MAP: 
        switch (c)
        {
        case '[': 
          closeType = c;
          state = ParseState.ARRAY;
          break;
        case ',': 
          state = ParseState.HASH_MODIFIER;
          break;
        case '{': 
          closeType = c;
          state = ParseState.MAP;
          break;
        default: 
          throw ApiException.create(9802, new Object[] { Integer.valueOf(i), raw });
        }
        
        break;
      case MAP: 
        // Set on each character of the map section, so -1 marks any spec that reached MAP.
        arraySize = -1;
        switch (c)
        {
        case '(': 
          closeType = c;
          // -1 means '(' has been seen with no digit yet; a ')' or separator at that point throws
          // 9803.
          precision = -1;
          state = ParseState.PRECISION;
          break;
        case '}': 
          closeType = ' ';
          state = ParseState.DONE;
          break;
        case '<': 
          closeType = '<';
          state = ParseState.MAP_LABEL;
          break;
        case ',': 
          state = ParseState.MAP_FORMAT;
          break;
        default: 
          typeName.append(c);
        }
        
        break;
      case PRECISION: 
        switch (c)
        {
        case ')': 
          if (precision == -1) {
            throw ApiException.create(9803, new Object[] { Integer.valueOf(i), raw });
          }
          // After ')' the map brace is still open, so closeType goes back to '{'.
          closeType = '{';
          state = ParseState.MAP_LABEL_OR_FORMAT_OR_END;
          break;
        case '.': 
        case ',': 
          if (precision == -1) {
            throw ApiException.create(9803, new Object[] { Integer.valueOf(i), raw });
          }
          scale = -1;
          state = ParseState.SCALE;
          break;
        case '0': 
        case '1': 
        case '2': 
        case '3': 
        case '4': 
        case '5': 
        case '6': 
        case '7': 
        case '8': 
        case '9': 
          // Digits accumulate in base 10: "(10" gives 1 and then 10.
          precision = ((precision < 0 ? 0 : precision * 10) + c) - 48;
          break;
        default: 
          throw ApiException.create(9805, new Object[] { Integer.valueOf(i), raw });
        }
        
        break;
      case SCALE: 
        switch (c)
        {
        case ')': 
          if (scale == -1) {
            throw ApiException.create(9804, new Object[] { Integer.valueOf(i), raw });
          }
          closeType = '{';
          state = ParseState.MAP_LABEL_OR_FORMAT_OR_END;
          break;
        case '0': 
        case '1': 
        case '2': 
        case '3': 
        case '4': 
        case '5': 
        case '6': 
        case '7': 
        case '8': 
        case '9': 
          scale = ((scale < 0 ? 0 : scale * 10) + c) - 48;
          break;
        default: 
          throw ApiException.create(9805, new Object[] { Integer.valueOf(i), raw });
        }
        
        break;
      case MAP_LABEL_OR_FORMAT_OR_END: 
        switch (c)
        {
        case '<': 
          closeType = c;
          state = ParseState.MAP_LABEL;
          break;
        case '}': 
          closeType = ' ';
          state = ParseState.DONE;
          break;
        
        case ',': 
          state = ParseState.MAP_FORMAT;
          break;
        default: 
          throw ApiException.create(9805, new Object[] { Integer.valueOf(i), raw });
        }
        
        break;
      case MAP_LABEL: 
        if ((c == '\\') && (i < raw.length() - 1))
        {
          i++;
          c = raw.charAt(i);
          mapLabel.append(c);
        } else if (c == '>') {
          closeType = '{';
          // A format can still follow the map label only if none was given yet; "{Date,yyyy<L>}"
          // must close with '}' right after the label.
          state = mapFormat.length() == 0 ? ParseState.MAP_FORMAT_OR_END : ParseState.MAP_END;
        } else {
          mapLabel.append(c);
        }
        break;
      case MAP_FORMAT_OR_END: 
        switch (c)
        {
        case '}': 
          closeType = ' ';
          state = ParseState.DONE;
          break;
        
        case ',': 
          state = ParseState.MAP_FORMAT_OR_HASH;
          break;
        default: 
          throw ApiException.create(9805, new Object[] { Integer.valueOf(i), raw });
        }
        
        break;
      // Extra commas are skipped, '#' switches to the hash modifier, and any other character
      // starts the format.
      case MAP_FORMAT_OR_HASH: 
        switch (c)
        {
        case ',': 
          break;
        case '#': 
          state = ParseState.HASH_MODIFIER;
          break;
        default: 
          state = ParseState.MAP_FORMAT;
          mapFormat.append(c);
        }
        
        break;
      case MAP_FORMAT: 
        if ((c == '\\') && (i < raw.length() - 1))
        {
          i++;
          c = raw.charAt(i);
          mapFormat.append(c);
        } else if ((c == '<') && (mapLabel.length() == 0)) {
          state = ParseState.MAP_LABEL;
        } else if (c == '}') {
          closeType = ' ';
          state = ParseState.DONE;
        } else {
          mapFormat.append(c);
        }
        break;
      case MAP_END: 
        if (c == '}') {
          closeType = ' ';
          state = ParseState.DONE;
        } else {
          throw ApiException.create(9805, new Object[] { Integer.valueOf(i), raw });
        }
        break;
      case ARRAY: 
        // The first character of the array section turns -2 or -1 into 0, so "[]" gives 0 and
        // "[12]" gives 12.
        if (arraySize < 0) {
          arraySize = 0;
        }
        
        if (c == ']') {
          closeType = ' ';
          state = ParseState.DONE;
        } else if ((c >= '0') && (c <= '9')) {
          arraySize = (arraySize * 10 + c - 48);
        } else {
          throw ApiException.create(9801, new Object[] { Integer.valueOf(i), raw });
        }
        break;
      case HASH_MODIFIER: 
        if (c == '[') {
          state = ParseState.ARRAY;
        } else if (c == ',') {
          state = ParseState.MAP_FORMAT_OR_HASH;
        }
        break;
      case DONE: 
        throw ApiException.create(9805, new Object[] { Integer.valueOf(i), raw });
      
      default: 
        break;
      }
      i++;
    }
    
    // For example, "a{Int" ends with closeType '{' and throws 9806 naming that brace.
    if (closeType != ' ')
      throw ApiException.create(9806, new Object[] { Character.toString(closeType), raw });
    if (precision == -1) {
      throw ApiException.create(9803, new Object[] { Character.toString(closeType), raw });
    }
    if (scale == -1) {
      throw ApiException.create(9804, new Object[] { Character.toString(closeType), raw });
    }
    this.name = name.toString();
    this.label = (label.length() == 0 ? null : label.toString());
    // Only a map gets a type name, and an empty one, as in "{}", defaults to "VarChar". Array and
    // plain specs get null, which also makes mapLabel and mapFormat null.
    this.typeName = (arraySize != -1 ? null : typeName.length() == 0 ? "VarChar" : typeName.toString());
    this.mapLabel = ((this.typeName == null) || (mapLabel.length() == 0) ? null : mapLabel.toString());
    this.mapFormat = ((this.typeName == null) || (mapFormat.length() == 0) ? null : mapFormat.toString());
    this.arraySize = arraySize;
    // The match ignores case and checks only the prefix, so "Timestamp(3)" also gives precision 0
    // and scale 3.
    if ((this.typeName != null) && (this.typeName.toLowerCase().startsWith("time"))) {
      // for time types the single number given is used as the scale
      this.precision = 0;
      this.scale = (precision < 0 ? 0 : precision);
    } else {
      // Values left at -2 become 0.
      this.precision = (precision < 0 ? 0 : precision);
      this.scale = (scale < 0 ? 0 : scale);
    }
    // The plain-column value -2 leaves arrayType null.
    switch (arraySize)
    {
    case -1: 
      this.arrayType = ColumnTypeSpec.MAP;
      break;
    case 0: 
      this.arrayType = ColumnTypeSpec.LIST;
      break;
    case -2: 
      break;
    default: 
      this.arrayType = new ColumnTypeSpec(arraySize, false);
    }
    
    if (this.typeName == null) {
      this.dataType = null;
    } else {
      // JsonDataType.typeForName resolves the type name, and the map format is passed through to
      // the column type.
      this.dataType = new ColumnTypeSpec(JsonDataType.typeForName(this.typeName), this.precision, this.scale, true, false, null, this.mapFormat, null);
    }
  }
  
  /**
   * Backslash-escapes brackets, commas and backslash so that a name or label parses back unchanged.
   * Returns the argument itself when nothing needed escaping.
   */
  public static String escape(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if ((c == '<') || (c == '>') || (c == '[') || (c == ']') || (c == '{') || (c == '}') || (c == ',') || (c == '\\'))
      {
        b.append('\\');
      }
      b.append(c);
    }
    
    // Each escaped character adds exactly one backslash, so equal lengths mean nothing was
    // escaped: "a,b" becomes "a\,b".
    return b.length() == s.length() ? s : b.toString();
  }
}
