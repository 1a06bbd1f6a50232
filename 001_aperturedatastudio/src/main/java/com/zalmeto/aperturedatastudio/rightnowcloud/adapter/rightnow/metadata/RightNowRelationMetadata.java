package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ReverseRelationship;

/**
 * Class that represents relation field of a RightNow SOAP object. It processes
 * only the standard metadata attributes.
 */
public class RightNowRelationMetadata extends ReverseRelationship {
	/** Static revision flag */
	private static String revision = "$Revision$";

	/**
	 * Instantiates a new right now relation metadata.
	 *
	 * @param parent the parent
	 * @param collection the collection
	 */
	@SuppressWarnings("preservefinal")
	protected RightNowRelationMetadata(MetaDataObject parent, MetaDataAttribute collection) {
		// Parent is the owning object, and collection is the field the reverse relationship is
		// built from, as passed by RightNowObjectMetadata.createRelation.
		super(parent, collection);
	}

	/**
	 * @param reader reader that parses the metadata document.
	 */
	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
		// Adds nothing beyond the base parsing.
		super.readAttributes(reader);
	}
}
