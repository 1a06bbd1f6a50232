package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/**
 * These constants describe the property names used in metadata and pathSpecs.
 */
public interface ConfigFormat {

	// ---------------------------------------------------------------------------------------------------------------------
	// metadata node names
	// ---------------------------------------------------------------------------------------------------------------------
	/**
	 * Used to indicate the top level database.
	 */
	String KEY_MAP_DATABASE = "MapDatabase";				
	/**
	 *  Used to indicate a schema.
	 */
	String KEY_SCHEMA = "Schema";	
	/**
	 *  Refers to an object, record or collection.
	 */
	String KEY_TABLE = "Table";	
	/**
	 *  Indicates an unwound list.
	 */
	String KEY_UNWIND = "Unwind";	
	/**
	 *  Indicates a normalized list or udt.
	 */
	String KEY_NORMALIZE = "Normalize";				
	/**
	 *  Indicates a native field.
	 */
	String KEY_COLUMN = "Column";	
	/**
	 *  Indicates that the tree will be represented as a serialized String.
	 */
	String KEY_JSONIFY = "Jsonify";					
	/**
	 *  Used to pass data through the layer/adapter raw.
	 */
	String KEY_RAW_DATA = "RawData";			
	/**
	 *  Used to signify a list, record position.
	 *	pathSpec="Position">DUMMY
	 */
	String KEY_POSITION = "Position";	
	/**
	 *  Means the user is navigating a variable length object "by hand", eg a tree.
	 */
	String KEY_HIERARCHY = "Hierarchy";					
	/**
	 *  Renames an entity in a hierarchy.
	 *	pathSpec="rename:METRIC/kpi">Label
	 */
    String KEY_RENAME = "rename";			
	/**
	 *  Matches a relative path from anywhere in the hierarchy.
	 *	pathSpec"path:metadata/cdm/primaryInformation/name">db0
	 */
    String KEY_PATH = "path";				
	/**
	 *  Means the object or leaf's rendered path is limited to just its name.
	 *	pathSpec="tail">DROP
	 */
    String KEY_TAIL = "tail";			
	/**
	 *  Matches a substring of the underbar delimited path elements. May combine
	 *	with tail: ie tail:unpath:db_instance|raw|live.
	 *	pathSpec="unpath">DROP
	 */
    String KEY_UNPATH = "unpath";	
	/**
	 *  Specifies which path element to match. Used in hierarchical metadata.	
	 */
	String KEY_INDEX = "index";	
	/**
	 *  Informs the user interface whether a metadata object supports editing.
	 */
    String KEY_READ_ONLY = "readOnly";				
	/**
	 *  root="dataType">(tree).
	 */
	String KEY_DATA_TYPE = "dataType";	
	/**
	 *  root="length>40"> column="length">1000.
	 */
	String KEY_LENGTH = "length";	
	/**
	 *  root="case">UPPERCASE.
	 */
	String KEY_CASE = "case";	
	/**
	 *  The total number of digits in a number including the mantissa and exponent. 
	 *	For example, the number 123.45 has a precision of 5. NULL is returned for 
	 *	data types where precision is not applicable.
	 */
	String KEY_PRECISION = "precision";					
	/**
	 *  The maximum number of digits to the right of the decimal point.
     *	For example, the number 123.45 has a scale of 2. NULL is returned for 
     *	data types where scale is not applicable.
	 */
	String KEY_SCALE = "scale";					
	/**
	 *  This overrides the default jsonifier. Note it replaces the default all the 
	 *	way down the hierarchy unless you include a new jsonify element.
	 */
	String KEY_JSONIFIER = "jsonifier";					
	/**
	 *  Specifies the maximum number of elements to unwind on a List. If maxCount is 
	 *	3, only the first three elements will be unwound as distinct records.	
	 */
    String KEY_EXTENT = "extent";					
	/**
	 *  pathSpec="Unwind" native="lateral">loaded.
	 */
	String KEY_NATIVE = "native";	
	/**
	 *  Marks an element as conforming to the key requirements of a list.
	 */
	String KEY_KEY = "key";					
	/**
	 *  If you create a simple type and don't fill it, this is value will be substituted. 
	 *	Useful only as a default.
	 */
	String KEY_DEFAULT = "default";
	/**
     * Indicates metadata of an object that replaces values described by metadata
     * the encompassed the object.
     */
	String KEY_PASSTHRU = "passthru";
}
