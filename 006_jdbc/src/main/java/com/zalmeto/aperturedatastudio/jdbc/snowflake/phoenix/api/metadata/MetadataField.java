/*
 * Models a complex field in a metadata tree: it keeps ordered children plus a name index, limits
 * MAP to two children and SET to one, and decides how its nested data is laid out. resolveMode
 * takes a mode given through setModeAndLength or setJsonifyLength, or derives one from the type
 * kind, array size and how many multi-valued siblings sit under the nearest LIST, MAP or SET
 * ancestor, then caches it until a mode is set again. Fields write themselves to XML "Field"
 * elements with a nested "Members" element and read themselves back, and deep copies get fresh
 * type paths.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class MetadataField extends MetaNode implements MetadataNode {
	/**
	 * Bit in the inherited _flags word for the send-if-empty setting; setSendIfEmpty clears and
	 * sets only this bit.
	 */
	private static final int MASK_SEND_IF_EMPTY = 0x100000;

	/**
	 * Children in insertion order; childAt(0) and childAt(1) are read as a map's key and value, so
	 * order matters.
	 */
	private final ArrayList<MetaNode> children;
	/**
	 * Name index kept in step with children by addChild, replaceChild and setChildren; writing to
	 * the list from getChildren skips it.
	 */
	private final Map<String,MetaNode> childrenByName;
	/**
	 * Declared fixed size; 0 means unsized, and a LIST with a size above 0 is never jsonified by
	 * shouldJsonify.
	 */
	private int arraySize;
	public TypeKind nodeType;
	public String nativeTypeName = null;
	/**
	 * Null until set explicitly or derived by resolveMode.
	 */
	private NestingMode mode = null;
	private boolean modeResolved = false;
	/**
	 * Positive means an array length for flattening, negative a jsonify field length, 0 means
	 * neither.
	 */
	private int length = 0;

	/**
	 * The parent field is kept only when the parent is another MetadataField; under the root
	 * object it stays null and getParent falls back to the table.
	 */
	public MetadataField(MetadataNode parent, TypeKind type, int arraySize) {
		super(parent.getRoot());
		if (parent instanceof MetadataField)
			this.parent = (MetadataField)parent;
		nodeType = type;
		this.arraySize = arraySize;
		children = new ArrayList<>();
		childrenByName = new HashMap<>();
	}

	/**
	 * Clearing modeResolved makes the next resolveMode recompute; the jsonified flag is set for
	 * JSONIFY but never cleared for other modes.
	 */
	public void setModeAndLength(NestingMode newMode, int newLength) {
		if (newLength < 0)
			throw new IllegalArgumentException("Negative array size");
		mode = newMode;
		length = newLength;
		modeResolved = false;
		if (newMode == NestingMode.JSONIFY)
			_flags |= 0x8000; // jsonified
	}

	// Stores the field length negated to tell it apart from an array length
	public void setJsonifyLength(int newLength) {
		if (newLength < 0)
			throw new IllegalArgumentException("Negative field length");
		mode = NestingMode.JSONIFY;
		modeResolved = false;
		_flags |= 0x8000; // jsonified
		// For example setJsonifyLength(200) stores -200, so getArrayLength gives 0 and
		// getNegatedLength gives 200.
		length = -newLength;
	}

	/**
	 * Recursive check that no complex descendant is a SET, a MAP or an unsized LIST; simple
	 * children are skipped, and a field with no complex children passes.
	 */
	private boolean canFlattenChildren(final MetadataField field) {
		for (MetaNode child : field.getChildList()) {
			if (child.isSimple())
				continue;
			final MetadataField mf = (MetadataField)child;
			if (mf.nodeType == TypeKind.SET || mf.nodeType == TypeKind.MAP)
				return false;
			if (mf.nodeType == TypeKind.LIST && mf.getArraySize() == 0)
				return false;
			if (!canFlattenChildren(mf))
				return false;
		}
		return true;
	}

	/**
	 * Checks run in order: an explicit JSONIFY or RAWDATA wins, structured kinds and sized lists
	 * never jsonify, NORMALIZE follows the flag, and any remaining collection jsonifies only when
	 * the flag is set and it has something that cannot be flattened.
	 */
	private boolean shouldJsonify(boolean isPlainArray) {
		if (mode == NestingMode.JSONIFY || mode == NestingMode.RAWDATA)
			return true;
		if (nodeType == TypeKind.TUPLE || nodeType == TypeKind.UDT || nodeType == TypeKind.VARIANT)
			return false;
		if (nodeType == TypeKind.LIST && getArraySize() > 0)
			return false;
		if (mode == NestingMode.NORMALIZE)
			return isPlainArray;
		assert nodeType == TypeKind.LIST || nodeType == TypeKind.SET || nodeType == TypeKind.MAP : "Must be non-flattenable complex type here";
		// Here we have LIST, SET, MAP not flattened
		if (!isPlainArray)
			return false;
		// Here we have a plain complex type, but wand to know if it has any sub-structures which could be flattened.

		return !canFlattenChildren(this);
	}

	/**
	 * Runs in three passes: a LIST with no mode takes prefBehavior, then any remaining null mode
	 * comes from the type kind, then shouldJsonify may override. For example a LIST with arraySize
	 * 3, length 0, prefBehavior 1 and maxDenorm 5 gets len 3 and becomes FLATTEN with length 3;
	 * with arraySize 10 the mode stays null and the type switch picks UNWIND or NORMALIZE.
	 */
	protected NestingMode resolveMode(int prefBehavior, int maxDenorm, boolean isBigQuery) {
		if (!modeResolved) {
			if (mode == null) {
				if (nodeType == TypeKind.LIST) {
					// A non-empty prefix forces the flatten branch whatever prefBehavior was
					// passed.
					if (!getPrefix().isEmpty())
						prefBehavior = 1;
					switch (prefBehavior) {
						case 0:
							setModeAndLength(NestingMode.NORMALIZE, getArraySize());
							break;
						case 1:
							// A positive stored length takes priority over the declared array
							// size.
							int len = length <= 0 ? getArraySize() : length;
							if (len > 0 && len <= maxDenorm) {
								mode = NestingMode.FLATTEN;
								setModeAndLength(NestingMode.FLATTEN, len);
							}
							break;
					}
				}
			}

			// Still null here when prefBehavior was neither 0 nor 1, or the list size was 0 or
			// above maxDenorm.
			if (mode == null) {
				switch(nodeType) {
					case LIST:
						// A LIST with no positive length is unwound only if it is the single
						// multi-valued candidate; otherwise it is flattened using the stored
						// length.
						if (length <= 0) {
							setModeAndLength(isUnwindable(true) ? NestingMode.UNWIND : NestingMode.NORMALIZE, getArraySize());
						} else
							mode = NestingMode.FLATTEN;
						if (mode == NestingMode.FLATTEN && length <= 0)
							throw PhoenixErrorFactory.createErrorWithArgs(9280, new Object[] { "Field '" + getPath2() + "' cannot be flattened"  });
						break;
					case MAP:
					case SET:
						// Maps and sets are never flattened; they are unwound or normalized.
						mode = isUnwindable(true) ? NestingMode.UNWIND : NestingMode.NORMALIZE;
						break;
					case TUPLE:
					case VARIANT:
					case UDT:
						mode = NestingMode.FLATTEN;
						break;
					default:
						// Any other kind has no nested layout of its own, so it is sent as JSON.
						mode = NestingMode.JSONIFY;
						_flags |= 0x8000; // jsonified
						break;
				}
			} else {
				// A normalized UDT that is a map value or a list element is flattened
				if (nodeType == TypeKind.UDT && parent != null && parent.mode == NestingMode.NORMALIZE && mode == NestingMode.NORMALIZE) {
					// childAt(1) is the map's value; a UDT used as the map key stays normalized.
					if (parent.getType() == TypeKind.MAP && parent.childAt(1) == this)
						mode = NestingMode.FLATTEN;
					else if (parent.getType() == TypeKind.LIST)
						mode = NestingMode.FLATTEN;
				}
				// If UNWIND was requested, check that the field can be unwound
				else if (mode == NestingMode.UNWIND && !isUnwindable(false)) {
					// isUnwindable(false) skips the single-candidate count and only checks the
					// chain of ancestors.
					throw PhoenixErrorFactory.createErrorWithArgs(9280, new Object[] { "Field [" + getPath2() + "] cannot be unwound"  });
				}
			}

			// The resolved mode can still be replaced here; RAWDATA keeps its mode and gets the
			// raw-data flag, while any other true result becomes JSONIFY.
			if (shouldJsonify(isBigQuery)) {
				if (mode == NestingMode.RAWDATA) {
					_flags |= 0x4000; // raw data
				} else {
					mode = NestingMode.JSONIFY;
					_flags |= 0x8000; // jsonified
				}
			}
			// The result is cached, so later changes to children or siblings do not change the
			// mode unless a setter clears this again.
			modeResolved = true;
		}
		return mode;
	}

	public String getPrefix() {
		return "";
	}

	/**
	 * Walks up through UDT, TUPLE and VARIANT ancestors to the first LIST, MAP or SET, or to the
	 * root when there is none; the cast holds because every ancestor below the root is a field.
	 */
	private MetadataNode findFlattenAncestor() {
		MetadataNode ancestor = getParent();
		while (ancestor != getRoot()) {
			final MetadataField p = (MetadataField)ancestor;
			switch(p.getType()) {
				case LIST:
				case MAP:
				case SET:
					return p;
				default:
					ancestor = p.getParent();
					break;
			}
		}
		return ancestor; // Top object
	}

	/**
	 * With limited set, the field must be the only multi-valued candidate under its nearest
	 * collection ancestor; the walk up then rules out fields nested inside a set or a map key.
	 */
	public boolean isUnwindable(boolean limited) {
		// If more than one sibling in the object hierarchy could be unwound, then this one cannot be.
		if (limited && countMultiValued(findFlattenAncestor(), 0) != 1)
			return false;
		final Object parentObj = getParent();
		// A field directly under the root object can always be unwound.
		if (parentObj == getRoot())
			return true;

		MetadataField field = this;
		MetadataField parent = this.parent;
		// Walk up through flattened ancestors to the first multi-valued one
		while (parent != null) {
			if (parent.nodeType == TypeKind.TUPLE ||
					parent.nodeType == TypeKind.VARIANT ||
					parent.nodeType == TypeKind.UDT ||
					(parent.nodeType == TypeKind.LIST && parent.mode == NestingMode.FLATTEN)) {
				field = parent;
				parent = parent.parent;
			} else {
				// An unflattened LIST ancestor allows unwinding.
				if (parent.nodeType == TypeKind.LIST)
					return true;
				// Map key or set must be normalized
				return !(parent.nodeType == TypeKind.SET || (parent.nodeType == TypeKind.MAP && parent.childAt(0) == field));
			}
		}
		return true;
	}

	// Counting formula: any list, set or map counts as 1, any UDT, tuple or variant delegates to its children, everything
	// else is 0. We stop if the calculated is > 1. This function is used to check only one child can be unwound.
	private int countMultiValued(MetadataNode node, int offset) {
		// True when the node is a MAP, so its first child, the key, is left out of the count.
		final boolean isBigQuery = node instanceof MetadataField && ((MetadataField)node).getType() == TypeKind.MAP;
		int i = -1;
		for (MetaNode child : node.getChildren()) {
			i++;  // Skip the map key and children that already have a position
			if (child.position >= 0 || (i == 0 && isBigQuery))
				continue;
			if (child.isSimple())
				continue;
			final MetadataField mf = (MetadataField)child;
			// Fixed-size, jsonified and raw-data children hold no separate rows, so they are not
			// counted.
			if (mf.getArraySize() > 0 || mf.mode == NestingMode.JSONIFY || mf.mode == NestingMode.RAWDATA)
				continue;
			switch(mf.getType()) {
				case LIST:
				case SET:
				case MAP:
					offset++;
					break;
				case UDT:
				case TUPLE:
				case VARIANT:
					// Structured children add their own multi-valued members to the running count.
					offset = countMultiValued(mf, offset);
					if (offset == -1)
						return -1;
					break;
				default:
					break;
			}
			// Stopping once the count passes 1 is enough, because callers only test for exactly 1.
			if (offset > 1)
				break;
		}
		return offset;
	}

	/**
	 * Returns 0 when length holds a negated jsonify length.
	 */
	public int getArrayLength() {
		return length <= 0 ? 0 : length;
	}

	public int getNegatedLength() {
		 return length > 0 ? 0 : -length;
	}

	/**
	 * Copies scalar state but not name or children; modeResolved starts false, so the copy
	 * resolves its mode again.
	 */
	protected MetadataField(MetadataField orig) {
		super(orig.table);
		arraySize = orig.arraySize;
		_flags = orig._flags;
		label = orig.label;
		sourceName = orig.sourceName;
		nativeTypeName = orig.nativeTypeName;
		parent = orig.parent;
		typeRef = orig.typeRef;
		position = orig.position;
		nodeType = orig.nodeType;
		length = orig.length;
		mode = orig.mode;
		children = new ArrayList<>();
		childrenByName = new HashMap<>();
	}

	protected MetadataField copyAtIndex(Map<BaseMetadata, String> nameMap, boolean anonymity, int childIndex) {
		// Index 0 keeps this field's path; any other index builds a new path from the parent's
		// column metadata and this kind's ordinal.
		MetaPath typeRef = childIndex == 0 ? this.typeRef : new MetaPath(parent.getColumnMeta(), childIndex, nodeType.getTypeOrdinal());
		return copyWithPath(nameMap, anonymity, typeRef);
	}

	protected MetadataField copyWithPath(Map<BaseMetadata, String> nameMap, boolean anonymity, MetaPath typeRef) {
		return copyInto(new MetadataField(this), nameMap, anonymity, typeRef);
	}

	/**
	 * With anonymity the copy gets an empty name. Every copy is recorded in nameMap, and each
	 * child is copied recursively with its own name kept and index 0.
	 */
	protected final MetadataField copyInto(MetadataField copy, Map<BaseMetadata, String> nameMap, boolean anonymity, MetaPath typeRef) {
		copy.typeRef = typeRef;
		if (anonymity) {
			copy.name = "";
			updateNameMap(copy, (String) null);
		} else {
			copy.name = name;
		}
		nameMap.put(copy, copy.name);

		// Copy each child field
		for(MetaNode refCol : children) {
			MetaNode field = refCol.duplicateAtIndex(nameMap, false, 0);

			field.parent = this;
			// When the copy has a type path, the child's path is rebuilt from this field's path,
			// the copy's path and the child's old path.
			field.typeRef = copy.typeRef == null ? null : new MetaPath(this.typeRef, copy.typeRef, field.typeRef);
			// addChild also reassigns the child's parent and position and checks the MAP and SET
			// limits.
			copy.addChild(field);
		}
		return copy;
	}

	// Methods for Children

	@Override
	public MetaObject getRoot() {
		return table;
	}

	/** Number of data fields (children) this complex field holds. */
	public int getDataFieldCount() {
		return children.size();
	}

	@Override
	public void addChild(MetaNode childNode) {
		// The position is the child count before this add.
		childNode.setParent(this);
		childNode.setDcPosition(getDataFieldCount());
		if (updateNameMap(childNode, childrenByName)) {
			// If the name already exists, that set the new one's index to be the replaced one
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).getFieldName().equals(childNode.getFieldName())) {
					children.set(i, childNode);
					break;
				}
			}
		} else {
			children.add(childNode);
		}
		// Runs after each add, so a MAP that already has two children throws on the third, with
		// that child already stored.
		validate();
	}

	public int getArraySize() {
		return arraySize;
	}

	@Override
	public void setChildren(Collection<? extends MetaNode> list) {
		// Both collections are cleared first so the name index cannot keep entries from the old
		// list.
		children.clear();
		childrenByName.clear();
		addChildren(list);
	}

	@Override
	public void addChildren(Collection<? extends MetaNode> list) {
		for (MetaNode mobj : list)
			addChild(mobj);
		validate();
	}

	/**
	 * A MAP holds at most a key and a value, and a SET one element type; other kinds have no
	 * limit.
	 */
	private void validate() {
		switch(nodeType) {
			case MAP:
				if (children.size() > 2)
					throw PhoenixErrorFactory.createErrorWithArgs(9281, new Object[]{ nodeType.toString(), Integer.valueOf(2), Integer.valueOf(children.size()) });
				break;
			case SET:
				if (children.size() > 1)
					throw PhoenixErrorFactory.createErrorWithArgs(9281, new Object[]{ nodeType.toString(), Integer.valueOf(1), Integer.valueOf(children.size()) });
				break;
		}
	}

	/**
	 * Returns null for any kind other than VARIANT. Simple children match ColumnType.simpleOrdinal
	 * and complex ones match their kind's ordinal; the first match wins.
	 */
	public MetaNode findVariantChild(int typeOrdinal) {
		if (nodeType != TypeKind.VARIANT) {
			return null;
		}
		for (MetaNode child : children) {
			if (child.isSimple()) {
				if (typeOrdinal == ColumnType.simpleOrdinal)
					return child;
			} else if (typeOrdinal == ((MetadataField)child).getType().getTypeOrdinal())
				return child;
		}
		return null;
	}

	@Override
	public MetadataNode getParent() {
		return parent != null ? parent : table;
	}

	@Override
	public List<MetaNode> getChildren() {
		// Returns the live list.
		return children;
	}

	public ArrayList<MetaNode> getChildList() {
		return children;
	}

	public int getChildCount() {
		return children.size();
	}

	public MetaNode childAt(int index) {
		return children.get(index);
	}

	@Override
	public MetaNode getChild(int index) {
		return children.get(index);
	}

	@Override
	public void replaceChild(MetaNode oldNode, MetaNode newNode) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == oldNode) {
				children.set(i, newNode);
				childrenByName.remove(oldNode.getFieldName());
				updateNameMap(newNode, childrenByName);
				break;
			}
		}
	}

	@Override
	public MetaNode getChildByName(String nodeName) {
		return lookupChild(nodeName);
	}

	public MetaNode lookupChild(String nodeName) {
		return childrenByName.get(nodeName);
	}

	public String getNativeTypeName() {
		return nativeTypeName;
	}

	public void setNativeTypeName(String newValue) {
		nativeTypeName = newValue;
	}

	public TypeKind getType() {
		return nodeType;
	}

	public void setSendIfEmpty(boolean on) {
		// Clears the bit and then sets it only when on is true.
		_flags = (_flags & ~MASK_SEND_IF_EMPTY) | (on ? MASK_SEND_IF_EMPTY : 0);
	}

	public boolean isSendIfEmpty() {
		return (_flags & MASK_SEND_IF_EMPTY) != 0;
	}

	// XML Restore Methods

	@Override
	final protected void restore(XMLStreamReader reader) throws XMLStreamException {
		_flags &= ~0x40;
		name = reader.getAttributeValue(null, "name");
		label = reader.getAttributeValue(null, "label");
		sourceName = reader.getAttributeValue(null, "remark");
		// XML attribute names differ from the setters they feed ("unique" sets hidden, "generated"
		// sets key and so on); persist uses the same pairs, so both must change together.
		setNullable(getAttributeValue(reader, null, "nullable", false));
		setHidden(getAttributeValue(reader, null, "unique", false));
		setKey(getAttributeValue(reader, null, "generated", false));
		setRequired(getAttributeValue(reader, null, "computed", false));
		setSendIfEmpty(getAttributeValue(reader, null, "sendIfEmpty", false));
		setReadOnly(getAttributeValue(reader, null, "updateable", false));
		setOrdered(getAttributeValue(reader, null, "createable", false));

		// A missing attribute gives 0, meaning unsized.
		arraySize = getAttributeValue(reader, null, "arraySize", 0);
		parseNativeAttributes(reader);

		// Members are parsed by the root with this field as parent; the loop returns at the first
		// END_ELEMENT it sees itself, so everything inside Members must be read by parseFields.
		for (int event = reader.next();;event = reader.next()) {
			switch(event) {
				case XMLEvent.START_ELEMENT:
					if (reader.getLocalName().equals("Members"))
						getRoot().parseFields(reader, this);
					break;
				case XMLEvent.END_ELEMENT:
					return;
			}
		}
	}

	protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
	}

	@Override
	protected void persist(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("Field");
		writer.writeAttribute("name", name);
		// Save the type
		writer.writeAttribute("nativeType", '*' + nodeType.toString());
		// Attributes are written only when they differ from the defaults restore uses (0, false or
		// null), so a round trip keeps the same values.
		if (arraySize > 0) {
			writer.writeAttribute("arraySize", Integer.toString(arraySize));
		}
		if (getNativeTypeName() != null) {
			writer.writeAttribute("nativeTypeName", getNativeTypeName());
		}
		if (isNullable()) {
			writer.writeAttribute("nullable", "true");
		}
		if (isHidden()) {
			writer.writeAttribute("unique", "true");
		}
		if (isKey()) {
			writer.writeAttribute("generated", "true");
		}
		if (isRequired()) {
			writer.writeAttribute("computed", "true");
		}
		if (isSendIfEmpty()) {
			writer.writeAttribute("sendIfEmpty", "true");
		}
		if (isOrdered()) {
			writer.writeAttribute("createable", "true");
		}
		if (isReadOnly()) {
			writer.writeAttribute("updateable", "true");
		}
		if (label != null) {
			writer.writeAttribute("label", label);
		}
		if (sourceName != null) {
			writer.writeAttribute("remark", sourceName);
		}
		persistNativeAttributes(writer);
		// Members is always written, even when the field has no children.
		writer.writeStartElement("Members");
		for(MetaNode child: children) {
			child.persist(writer);
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}

	protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
	}

	/**
	 * Assigns a type path to each child that has none, then prepares the child.
	 */
	@Override
	protected void prepareCopy(AbstractPhoenixSession session) {
		// Existing type paths are kept. UDT children are addressed by name, VARIANT and SET
		// children by -1, and other kinds by their index in the list, which counts every child.
		int index = 0;
		for (MetaNode child : children) {
			int typeOrdinal = child instanceof MetadataField ? ((MetadataField)child).nodeType.getTypeOrdinal() : ColumnType.simpleOrdinal;
			if (child.typeRef == null) {
				switch(nodeType) {
					case UDT:
						child.typeRef = new MetaPath(typeRef, child.name, typeOrdinal); // Field name stored in Type Path
						break;
					case VARIANT:
					case SET:
						child.typeRef = new MetaPath(typeRef, -1, typeOrdinal);
						break;
					default:
						child.typeRef = new MetaPath(typeRef, index, typeOrdinal);
						break;
				}
			}
			child.prepareCopy(session);
			index++;
		}
	}

	@Override
	public String toString() {
		return getPath2() + " (" + nodeType + ')';
	}

	@Override
	public String getPath2() {
		// Builds the root name, then '.', then the type path if there is one or else the field's
		// own name, each escaped through MetaPath.
		StringBuilder path = new StringBuilder();
		if (getRoot().name != null)
			MetaPath.escapeTo(path, getRoot().name, true);
		path.append('.');
		if (typeRef == null) {
			if (name != null)
				MetaPath.escapeTo(path, name, true);
		} else
			typeRef.toString(path);
		return path.toString();
	}

	@Override
	protected MetaNode duplicateWithPath(Map nameMap, boolean anonymity, MetaPath typeRef) {
		return copyWithPath(nameMap, anonymity, typeRef);
	}

	@Override
	protected MetaNode duplicateAtIndex(Map nameMap, boolean anonymity, int childIndex) {
		return copyAtIndex(nameMap, anonymity, childIndex);
	}

	/** The complex kind of this field (its node type). */
	public TypeKind getKind() {
		return nodeType;
	}
}
