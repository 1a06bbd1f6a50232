package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.FieldMeta;

/**
 * Base class for elements of the metadata tree.
 * Fields have a parent property for navigation.
 * Top level fields have no parent.
 */
public abstract class MetaNode extends BaseMetadata implements FieldMeta {

    /**
     * Field index.
     */
    protected int position = -1;
    /**
     * Short label.
     */
    protected String label;
    /**
     * Name of the record field in the data source.
     */
    protected String sourceName;

    /**
     * Bit flags: 1 complex, 2 key, 4 required, 8 hidden, 0x10 nullable, 0x20 detached, 0x40 new,
     * 0x80 read-only, 0x100 ordered, 0x4000 special, 0x8000 inherited, 0x40000 wide, 0x800000
     * unbounded. The initial 64 makes every node new until setNew(false) is called.
     */
    protected int _flags = 64;

    /**
     * The parent field in the metadata tree.
     */
    protected MetadataField parent = null;

    /**
     * Returned by getColumnMeta; PendingNode hashes and compares on it.
     */
    protected MetaPath typeRef;
    /**
     * The table owning this node.
     */
    protected final MetaObject table;

    /**
     * @param t owning table
     */
    public MetaNode(MetaObject t) {
        table = t;
        // The complex bit comes only from the runtime class; no setter changes it.
        _flags |= this instanceof MetadataField ? 1 : 0;
    }

    /**
     * Writes this node to XML.
     */
    protected abstract void persist(XMLStreamWriter out) throws XMLStreamException;

    /**
     * Reads this node from XML.
     * @param dfg metadata section
     */
    protected abstract void restore(XMLStreamReader dfg) throws XMLStreamException;

    /**
     * Completes this node for the given session.
     * @param session the session
     */
    protected abstract void prepareCopy(AbstractPhoenixSession session);

    /**
     * Creates a copy of this node.
     * @return the copy
     */
    protected abstract MetaNode duplicateAtIndex(Map<BaseMetadata, String> renaming, boolean writing, int depth);

    protected abstract MetaNode duplicateWithPath(Map<BaseMetadata, String> renaming, boolean writing, MetaPath at);

    public abstract String getPath2();

    public MetaObject getTable() {
        return table;
    }

    /**
     * The node's type is fixed by its structure and a configured metadata path may not replace
     * it: true for complex nodes, whose type path describes their children.
     */
    public boolean isFixedType() {
        return isComplex();
    }

    /** The top-level object (table) this node belongs to, however deeply nested the node is. */
    public MetaObject getRoot() {
        return table;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Name of the record field in the data source.
     * @return the original name
     */
    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public int getIndex() {
        return position;
    }

    public void setPosition(int i) {
        this.position = i;
    }

    /** Ordinal of the node among the data fields of its parent complex field, -1 until added. */
    private int dcPosition = -1;

    public int getDcPosition() {
        return dcPosition;
    }

    public void setDcPosition(int dcPosition) {
        this.dcPosition = dcPosition;
    }

    public MetadataField getParentField() {
        return parent;
    }

    public MetadataNode getOwner() {
        return parent == null ? this.table : parent;
    }

    public void setParent(MetadataField parent) {
        this.parent = parent;
    }

    /**
     * The base node matches nothing.
     */
    public boolean collectMatches(MetaObject table, ArrayList<MetaNode> matches, String row) {
        return false;
    }


    public String getFieldName() {
        return name;
    }

    @Override
    public MetaPath getColumnMeta() {
        return typeRef;
    }

    /**
     * Marks this node as new.
     * @param b flag
     */
    public void setNew(boolean b) {
        _flags &= ~0x40;
        _flags |= b ? 0x40 : 0;
    }

    public boolean isNew() {
        return (_flags & 0x40) != 0;
    }

    public void setDetached(boolean b) {
        _flags &= ~0x20;
        _flags |= b ? 0x20 : 0;
    }

    public boolean isDetached() {
        return (_flags & 0x20) != 0;
    }

    public boolean isNullable() {
        return (_flags & 0x10) != 0;
    }

    public void setNullable(boolean b) {
        _flags &= ~0x10;
        _flags |= b ? 0x10 : 0;
    }

    public boolean isHidden() {
        return (_flags & 8) != 0;
    }

    public void setHidden(boolean b) {
        _flags &= ~8;
        _flags |= b ? 8 : 0;
    }

    public boolean isKey() {return (_flags & 2) != 0; }

    public void setKey(boolean b) {
        _flags &= ~2;
        _flags |= b ? 2 : 0;
    }

    public boolean isComplex() {
        return (_flags & 1) != 0;
    }

    public boolean isSimple() {
        return (_flags & 1) == 0;
    }

    public boolean isRequired() {return (_flags & 4) != 0; }

    public void setRequired(boolean b) {
        _flags &= ~4;
        _flags |= b ? 4 : 0;
    }

    /**
     * Tests whether this node is flagged as inherited.
     * @return true if inherited
     */
    public boolean isInherited() {return (_flags & 0xC000) == 0x8000; }

    /**
     * Sets or clears the inherited flag; the special flag is cleared.
     * @param b inherited
     */
    public void setFlagged(boolean b) {
        // Inherited and special share the bits 0xC000 and exclude each other. If both bits were
        // set, neither test would hold.
        _flags &= ~0xC000;
        _flags |= b ? 0x8000 : 0;
    }

    /**
     * Tests whether this node is flagged as special.
     * @return true if special
     */
    public boolean isSpecial() {return (_flags & 0xC000) == 0x4000; }

    /**
     * Sets or clears the special flag; the inherited flag is cleared.
     * @param b Special field
     */
    public void setSpecial(boolean b) {
        _flags &= ~0xC000;
        _flags |= b ? 0x4000 : 0;
    }

    public void setWide(boolean b) {
        _flags = _flags & ~0x40000 | (b ? 0x40000 : 0);
    }

    public boolean isWide() {
        return (_flags & 0x40000) != 0;
    }

    public void setUnbounded(boolean b) {
        _flags = _flags & ~0x800000 | (b ? 0x800000 : 0);
    }

    public boolean isUnbounded() {
        return (_flags & 0x800000) != 0;
    }


    /**
     * Sets whether an array keeps its index order.
     * @param b ordered
     */
    public void setOrdered(boolean b) {
        _flags = _flags & ~0x100 | (b ? 0x100 : 0);
    }

    public boolean isOrdered() {
        return (_flags & 0x100) != 0;
    }

    /**
     * Tests if the field value is read-only.
     * @return the flag
     */
    /** Set when a refresh of the schema found this node different from the stored one. */
    private boolean changed;

    public void setChanged(boolean b) {
        changed = b;
    }

    public boolean isReadOnly() {return (_flags & 0x80) != 0; }
    public void setReadOnly(boolean b) {
        _flags &= ~0x80;
        _flags |= b ? 0x80 : 0;
    }


    /**
     * Determines if the field name is artificial.
     * @return true if artificial
     */
    public boolean hasArtificialName() {
        return isArtificialName(name);
    }

    /**
     * Initializes this object from another.
     * @param hidM given instance
     */
    @Override
    protected void initialize(BaseMetadata hidM) {
        super.initialize(hidM);
        // Copies every flag, including new and complex, replacing the complex bit the constructor
        // set.
        this._flags = ((MetaNode)hidM)._flags;
    }

    /**
     * Database, table and field names from the root down to this node, dot-separated. For database
     * "db", table "t" and field "b" under "a" this gives "db.t.a.b".
     */
    public String getQualifiedPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(table.getDatabase().name).append('.').append(table.name).append('.');
        StringBuilder sb2 = new StringBuilder();
        appendPathPart(this, sb2);
        MetaNode n = this;
        // Walks up from this node, so each ancestor's part is inserted in front of what is built
        // so far.
        while (n.parent != null) {
            n = n.parent;
            sb2.insert(0, '.');
            appendPathPart(n, sb2);
        }
        sb.append(sb2);
        return sb.toString();
    }

    private void appendPathPart(MetaNode n, StringBuilder sb2) {
        // A nameless or artificially named node shows its type in angle brackets. Complex nodes
        // use nodeType; simple ones must be NativeField and use nativeType.
        if (n.name.isEmpty() || isArtificialName(n.name)) {
            sb2.insert(0, '<');
            if (n.isComplex()) {
                MetadataField rip = (MetadataField)n;
                // The type goes after the '<' at 0, and '>' right after the type, all ahead of the
                // existing text.
                sb2.insert(1, rip.nodeType.toString()).insert(rip.nodeType.toString().length() + 1, '>');
            } else {
                NativeField sp = (NativeField)n;
                sb2.insert(1, sp.nativeType).insert(sp.nativeType.length() + 1, '>');
            }
        } else
            sb2.insert(0, n.name);
    }
}
