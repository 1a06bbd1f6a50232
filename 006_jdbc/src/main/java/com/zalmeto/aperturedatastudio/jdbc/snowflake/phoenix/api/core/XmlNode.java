package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.HashSet;
import java.util.LinkedList;

class XmlNode
{
    static final String TEXT_NAME = "#text";


    XmlNode addChild( final String prefix, final String name, final String value )
    {
        // Only unprefixed text merges, and only into a text node that is the last child. The
        // existing node is returned, not a new one.
        if ( this.children != null && !this.children.isEmpty() && prefix == null && name.equals( TEXT_NAME ) )
        {
            // Combine consecutive text nodes together
            final XmlNode lastNode = this.children.getLast();
            if ( lastNode.name.equals( TEXT_NAME ) )
            {
                lastNode.value += value;
                return lastNode;
            }
        }

        // Add the prefix to the name if one is defined
        String elementName = name;
        if ( !StringUtils.isEmpty( prefix ) )
        {
            // Attribute names keep their leading @ sign before the prefix
            if ( name.charAt( 0 ) == '@' )
                elementName = '@' + prefix + ':' + name.substring( 1 );
            else
                elementName = prefix + ':' + name;
        }

        if ( this.children == null )
        {
            this.children = new LinkedList<>();
        }

        // Name tracking starts lazily and stops for good once a repeat is seen. From then on
        // childNames stays null.
        if ( !this.hasRepeatedNames && this.childNames == null )
            this.childNames = new HashSet<>();

        // Keep track of immediate child names in case there are repeats
        if ( this.childNames != null && this.childNames.contains( elementName ) )
        {
            // At least one of the children has the same name as a sibling
            this.hasRepeatedNames = true;
            this.childNames = null; // Free memory
        }

        if ( this.childNames != null )
            this.childNames.add( elementName );

        final XmlNode child = new XmlNode();
        child.name = elementName;
        child.value = value;
        child.parent = this;
        this.children.add( child );

        return child;
    }


    /** As toJsonNode. */
    JsonNode toJson()
    {
        return toJsonNode();
    }

    JsonNode toJsonNode()
    {
        // A node with a value becomes plain text, and any children it has are ignored.
        if ( this.value != null )
        {
            return new TextNode( this.value );
        }
        else if ( this.children == null )
        {
            return NullNode.getInstance();
        }
        else if ( this.hasRepeatedNames )
        {
            // Convert to list when repeats
            final ArrayNode array = StringUtils.OBJECT_MAPPER.createArrayNode();
            for ( final XmlNode child : this.children )
            {
                final ObjectNode item = StringUtils.OBJECT_MAPPER.createObjectNode();
                item.set( child.name, child.toJsonNode() );
                array.add( item );
            }
            return array;
        }
        else if ( this.children.size() == 1 )
        {
            // A lone text child, or a lone text grandchild under a single child, returns the bare
            // text. This drops the wrapping name, so x holding "5" gives "5" rather than
            // {"x":"5"}.
            XmlNode child = this.children.getFirst();

            if ( child.children != null && child.children.size() == 1 )
                child = child.children.getFirst();

            if ( child.children == null && child.name.equals( TEXT_NAME ) )
                return StringUtils.OBJECT_MAPPER.getNodeFactory().textNode( child.value ); // No object wrapper
        }

        // Child names are unique here, so no key is overwritten.
        final ObjectNode object = StringUtils.OBJECT_MAPPER.createObjectNode();
        for ( final XmlNode child : this.children )
        {
            object.set( child.name, child.toJsonNode() );
        }
        return object;
    }

    private String name;
    private String value;
    private LinkedList<XmlNode> children;
    private HashSet<String> childNames; // Null means at least one of the child names is repeated
    private boolean hasRepeatedNames;
    XmlNode parent;

}
