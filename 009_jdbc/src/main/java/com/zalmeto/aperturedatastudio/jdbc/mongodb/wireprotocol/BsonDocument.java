package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to serialize/represent a BSON document (also used for embedded documents).
 * Document and array (embedded documents) basically have the same structure, a list of individual elements.
 */
class BsonDocument
{
	// For cvs identification.
	static String footprint = "$Revision$" ; //$NON-NLS-1$

	/** Holds a document's element structures. */
	private ArrayList<BsonElement> elements;
	/** Length of this bson document when serialized. */
	private int length = -1;
	/**
	 * Returns null until the first element is added.
	 */
	public ArrayList<BsonElement> getElements(){
		return elements;
	}


    /** Size of header information (size integer + trailing zero). */
	private static final int HEADER_SIZE = 4 + 1;

	/**
	 * Get the serialized length, computing it if not yet known.
	 */
	public int getLength()
	{
		// -1 means not yet computed. Only addElement clears the cache, so changing an element
		// already added leaves a stale length.
		return 0 <= this.length ? this.length : computeLength();
	}

	/**
	 * Compute the size of the document when written out.
	 */
	private int computeLength()
	{
		// Example: two elements of 10 and 7 bytes give 5+10+7 = 22.
		length = HEADER_SIZE; // size, elements, zero.
	    if (null != elements)
	    {
	        for (int ii=0; ii<elements.size(); ++ii)
	        {
	            BsonElement ele = elements.get(ii);
	            length += ele.getLength();
	        }
	    }
        return length;
	}

	void writeTo(RequestBuffer buf)
	{
		// Compute the length if it is not yet known.
		if (0 > length)
		{
		    computeLength();
		}

		// The size written counts itself and the trailing zero.
		buf.writeInt(length);  // Write the length.
        if (null != elements)
        {
            for (int ii=0; ii<elements.size(); ++ii)
            {
                 elements.get(ii).writeTo(buf);
            }
        }
        buf.writeByte((byte)0);
	}


	void add(BsonElement element)
	{
	    addElement(element);
	}

	void addElement(BsonElement element)
	{
	    if (null == elements) elements = new ArrayList<BsonElement>();
	    elements.add(element);
	    // Reset the length indicator.
	    this.length = -1;
	}

	/**
	 * Returns the first element whose name matches exactly, or null if none does.
	 */
	BsonElement findElement(String name)
	{
	    if (null != elements)
	    {
	        Iterator<BsonElement> elementIterator = elements.iterator();
	        while (elementIterator.hasNext())
	        {
	            BsonElement ele = elementIterator.next();
	            if (ele.fieldName.equals(name)) return ele;
	        }
	    }
	    return null;
	}

	@Override
	public String toString()
	{
	    if (elements == null)
        {
            return "{fieldList has not been initialized}"; //$NON-NLS-1$
        }
	    StringBuilder sb = new StringBuilder();
	    Iterator<BsonElement> iter=elements.iterator();
	    while(iter.hasNext())
	    {
	        BsonElement elem = iter.next();
	        sb.append(elem.getName());
	        sb.append(", "); //$NON-NLS-1$
	    }
	    return sb.toString().replaceFirst(", $", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
