/*
 * Describes one column type by numeric code: the constructor's switch fills the JDBC type, size,
 * scale range, radix, nullability, auto-increment flag and a matching DataType, taking some sizes
 * and scales from the connection properties. Getters return these values unchanged, so a code the
 * switch does not list leaves the boxed fields and dataType null and jdbcType 0.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.BinaryType;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.BooleanType;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.ByteArrayType;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.CharacterType;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataTypeRegistry;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.NumericType;

import java.sql.Types;

public class TypeDescriptor
{
	/**
	 * Fetched once when the class loads and passed to each CharacterType built below.
	 */
	protected static final DataTypeRegistry typeFactory = DataTypeRegistry.getInstance();

	int defaultLength = 3;
	public String name;
    protected int typeCode;
    private Integer radix;
    /**
     * Holds a java.sql.Types value for most listed codes; codes 2 and 5 store the literal 25.
     */
    private int jdbcType;
    private Integer size;
    private Integer nullability;
    private Boolean autoIncrement;
    private Integer minimumScale;
    private Integer maximumScale;
    private DataType dataType;
    static final int FIXED_CHAR_SIZE = 36;

	public TypeDescriptor(String name, int type, CassandraConnectionProperties cxProps)
	{
		this.name = name;
		this.typeCode = type;

		// Sizes for codes 1, 3, 6, 14 and 15 come from the connection properties, and code 6 also
		// takes its maximum scale from them; every other listed code uses fixed numbers.
		switch (typeCode)
		{
		// Codes 1 and 14 are both VARCHAR but take their sizes from separate properties, the ASCII
		// size and the varchar size.
		case 1:
			minimumScale = null; maximumScale = null; jdbcType = Types.VARCHAR; radix = 2; autoIncrement = false; nullability = 1;
			size = cxProps.getAsciiSize();
			dataType = new CharacterType(typeFactory, Types.VARCHAR, size, 1);
			break;
		// Codes 2 and 5 build the same 19-digit, scale-0 NumericType; code 5 alone is
		// auto-increment and reports nullability 0, while every other listed code is nullable with
		// 1.
		case 2:
			minimumScale = 0; maximumScale = 0; jdbcType = 25; radix = 1; autoIncrement = false; nullability = 1;
			size = 19;
			dataType = new NumericType(25, 19L, 0, 2);
			break;
		case 3:
			minimumScale = null; maximumScale = null; jdbcType = Types.LONGVARBINARY; radix = 1; autoIncrement = false; nullability = 1;
			size = cxProps.getBlobSize();
			dataType = new ByteArrayType(Types.LONGVARBINARY, size, 3);
			break;
		case 4:
			minimumScale = null; maximumScale = null; jdbcType = Types.BOOLEAN; radix = 1; autoIncrement = false; nullability = 1;
			size = 1;
			dataType = new BooleanType(4);
			break;
		case 5:
			minimumScale = 0; maximumScale = 0; jdbcType = 25; radix = 2; autoIncrement = true; nullability = 0;
			size = 19;
			dataType = new NumericType(25, 19L, 0, 5);
			break;
		case 6:
			// The NumericType scale equals maximumScale from the properties, while minimumScale
			// stays 0.
			minimumScale = 0; maximumScale = cxProps.getDecimalScale(); jdbcType = Types.DECIMAL; radix = 1; autoIncrement = false; nullability = 1;
			size = cxProps.getDecimalPrecision();
			dataType = new NumericType(Types.DECIMAL, size, maximumScale, 6);
			break;
		case 7:
			minimumScale = 0; maximumScale = 0; jdbcType = Types.DOUBLE; radix = 1; autoIncrement = false; nullability = 1;
			size = 15;
			dataType = new NumericType(Types.DOUBLE, 15L, 0, 7);
			break;
		case 8:
			minimumScale = 0; maximumScale = 0; jdbcType = Types.REAL; radix = 2; autoIncrement = false; nullability = 1;
			size = 7;
			dataType = new NumericType(Types.REAL, size, 0, 8);
			break;
		case 9:
			minimumScale = null; maximumScale = null; jdbcType = Types.VARCHAR; radix = 3; autoIncrement = false; nullability = 1;
			size = 39;
			dataType = new CharacterType(typeFactory, Types.VARCHAR, size, 9);
			break;
		case 10:
			minimumScale = 0; maximumScale = 0; jdbcType = Types.INTEGER; radix = 1; autoIncrement = false; nullability = 1;
			size = 10;
			dataType = new NumericType(Types.INTEGER, 10L, 0, 10);
			break;
		// Timestamp has a maximum scale of 3 and size 23; code 22 below has a maximum scale of 9
		// and size 18.
		case 11:
			minimumScale = 0; maximumScale = 3; jdbcType = Types.TIMESTAMP; radix = 1; autoIncrement = false; nullability = 1;
			size = 23;
			dataType = new BinaryType(Types.TIMESTAMP, Types.TIMESTAMP, 3, 11);
			break;
		// Codes 12 and 13 are fixed CHAR of size 36 and differ only in radix and the code passed
		// to CharacterType.
		case 12:
			minimumScale = null; maximumScale = null; jdbcType = Types.CHAR; radix = 1; autoIncrement = false; nullability = 1;
			size = 36;
			dataType = new CharacterType(typeFactory, Types.CHAR, size, 12);
			break;
		case 13:
			minimumScale = null; maximumScale = null; jdbcType = Types.CHAR; radix = 2; autoIncrement = false; nullability = 1;
			size = 36;
			dataType = new CharacterType(typeFactory, Types.CHAR, size, 13);
			break;
		case 14:
			minimumScale = null; maximumScale = null; jdbcType = Types.VARCHAR; radix = 1; autoIncrement = false; nullability = 1;
			size = cxProps.getVarcharSize();
			dataType = new CharacterType(typeFactory, Types.VARCHAR, size, 14);
			break;
		case 15:
			minimumScale = 0; maximumScale = 0; jdbcType = Types.DECIMAL; radix = 2; autoIncrement = false; nullability = 1;
			size = cxProps.getVarintPrecision();
			dataType = new NumericType(Types.DECIMAL, size, 0, 15);
			break;
		// Codes 16 to 20 are all LONGVARCHAR of size Integer.MAX_VALUE and differ only in radix
		// and the code passed to CharacterType.
		case 16:
			minimumScale = null; maximumScale = null; jdbcType = Types.LONGVARCHAR; radix = 1; autoIncrement = false; nullability = 1;
			size = Integer.MAX_VALUE;
			dataType = new CharacterType(typeFactory, Types.LONGVARCHAR, Integer.MAX_VALUE, 16);
			break;
		case 17:
			minimumScale = null; maximumScale = null; jdbcType = Types.LONGVARCHAR; radix = 2; autoIncrement = false; nullability = 1;
			size = Integer.MAX_VALUE;
			dataType = new CharacterType(typeFactory, Types.LONGVARCHAR, Integer.MAX_VALUE, 17);
			break;
		case 18:
			minimumScale = null; maximumScale = null; jdbcType = Types.LONGVARCHAR; radix = 3; autoIncrement = false; nullability = 1;
			size = Integer.MAX_VALUE;
			dataType = new CharacterType(typeFactory, Types.LONGVARCHAR, Integer.MAX_VALUE, 18);
			break;
		case 19:
			minimumScale = null; maximumScale = null; jdbcType = Types.LONGVARCHAR; radix = 4; autoIncrement = false; nullability = 1;
			size = Integer.MAX_VALUE;
			dataType = new CharacterType(typeFactory, Types.LONGVARCHAR, Integer.MAX_VALUE, 19);
			break;
		case 20:
			minimumScale = null; maximumScale = null; jdbcType = Types.LONGVARCHAR; radix = 5; autoIncrement = false; nullability = 1;
			size = Integer.MAX_VALUE;
			dataType = new CharacterType(typeFactory, Types.LONGVARCHAR, Integer.MAX_VALUE, 20);
			break;
		case 21:
			minimumScale = 0; maximumScale = 0; jdbcType = Types.DATE; radix = 1; autoIncrement = false; nullability = 1;
			size = 10;
			dataType = new BinaryType(Types.DATE, Types.DATE, 0, 21);
			break;
		case 22:
			minimumScale = 0; maximumScale = 9; jdbcType = Types.TIME; radix = 1; autoIncrement = false; nullability = 1;
			size = 18;
			dataType = new BinaryType(Types.TIME, Types.TIME, 9, 22);
			break;
		case 23:
			minimumScale = 0; maximumScale = 0; jdbcType = Types.SMALLINT; radix = 1; autoIncrement = false; nullability = 1;
			size = 5;
			dataType = new NumericType(Types.SMALLINT, 5L, 0, 23);
			break;
		case 24:
			minimumScale = 0; maximumScale = 0; jdbcType = Types.TINYINT; radix = 1; autoIncrement = false; nullability = 1;
			size = 3;
			dataType = new NumericType(Types.TINYINT, 3L, 0, 24);
			break;
		case 25:
			minimumScale = null; maximumScale = null; jdbcType = Types.VARCHAR; radix = 4; autoIncrement = false; nullability = 1;
			size = 50;
			dataType = new CharacterType(typeFactory, Types.VARCHAR, size, 25);
			break;
		default:
			break;
		}

	}
	
	public String getName()
	{
		return this.name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	public int getTypeCode()
	{
		return this.typeCode;
	}

	/**
	 * Only VARCHAR and LONGVARCHAR count, so the CHAR codes 12 and 13 return false.
	 */
	public boolean isCharacter()
	{
		return jdbcType == Types.VARCHAR || jdbcType == Types.LONGVARCHAR;
	}

	public Integer getRadix()
	{
		return radix;
	}

	public Integer getSize()
	{
		return size;
	}

	public Integer getNullability() 
	{
		return nullability;
	}

	/**
	 * Unboxes nullability, so it needs a code the constructor recognises; for others nullability
	 * is null and this throws NullPointerException.
	 */
	public Boolean isNullable() 
	{
		return (nullability == 1) ? true : false;
	}

	public Boolean isAutoIncrement() 
	{
		return autoIncrement;
	}

	public Integer getMinimumScale()
	{
		return minimumScale;
	}

	public Integer getMaximumScale()
	{
		return maximumScale;
	}

	public int getJdbcType()
	{
		return jdbcType;
	}

	public int getUnusedIndex()
	{
		return 0;
	}

	public DataType getDataType() 
	{
		return dataType;
	}
}
