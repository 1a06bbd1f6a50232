/*
 * Turns SQL text into a bound, rewritten statement and answers dependency questions about it. The
 * constructor runs a fixed sequence: extractStatement trims the text, and bindBlocks parses it
 * into ParamDescriptor blocks and takes result columns from the root query. rewriteSqlText splices
 * each block's recorded replacements into the text, and collectReferences feeds an access check on
 * every referenced owner. Each step reads fields set by the one before. dependsOn, containsNode,
 * hasNamedMatch and containsTarget walk the same blocks array afterwards.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ArrayUtil;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.BundleList;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.IntKeyCache;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectIterator;

/**
 * Statement defined by SQL text.  The text is parsed into query blocks and then
 * rebuilt with the replacements recorded by the blocks put in at their positions.
 */
class QueryStatement extends BaseStatement
{
    static String revision = "$Revision$";

    QueryStatement( CloudSession session, CloudDatabase schemaCatalog, AccessControl.Grant conn, String sql, AccessControl.Grant schemas[] ) throws SchemaException
    {
        super( schemaCatalog, conn, 7 );
        derived = true;
        allowedRefs = schemas;
        sqlText = extractStatement( sql );
        defaultRef = session.lookupSchema(null);
        bindBlocks(session);
        rewriteSqlText();
        // Each referenced owner must pass the catalog's access rules or equal the grant's own
        // owner; otherwise error 227 aborts construction.
        AccessControl.Grant cid[] = collectReferences();
        for( int r=0; r<cid.length; ++r ) {
            if( !schemaCatalog.accessRules.isAllowed( cid[ r ] ) ) {
                if( !cid[ r ].equals( conn.owner ) ) {
                    throw ErrorFactory.forCode( 227 );
                }
            }
        }
    }

    /**
     * Advances the parser until it returns an empty token while not inside a block, then keeps the
     * text before the position the last advance returned, trimmed.
     */
    static String extractStatement( String text ) throws SchemaException
    {
        SqlParams parse = new SqlParams( text );
        int end;
        do {
            end = parse.advance();
        } while( parse.token().length() != 0 || parse.inBlock() );
        return text.substring( 0, end ).trim();
    }

    /**
     * Needs sqlText and allowedRefs set first. The blocks and root query are read from the parser
     * after bindTo, and result columns are copied only when none are set yet.
     */
    final void bindBlocks(CloudSession session) throws SchemaException
    {
        SqlParams parse = new SqlParams( sqlText );

        SqlParser lexer = new SqlParser( session, database, parse );
        lexer.parse();
        mainBlock = lexer.buildBlock( lexer.getRootScope(), allowedRefs, true, 115 );
        lexer.bindTo(this);

        blocks = lexer.getBlocks();
        rootNode = mainBlock.query;
        rootNode.resolve(session);

        ProtocolMessage.ResultColumns cmeta = rootNode.resultColumns;
        int maxint = rootNode.columnLimit;
        if( columnCount == 0 ) {
            super.setColumns( cmeta, maxint );
        }
    }

    final String getSqlText()
    {
        return sqlText;
    }

    /**
     * Moves every offset-to-text replacement of one query into reloc and clears it on the query;
     * an offset already in reloc is overwritten, so for equal offsets the query visited last wins.
     */
    private final void transferMappings( Query curPk, IntKeyCache reloc )
    {
        if( curPk.replacements == null ){
            return;
        }
        ObjectIterator scan = curPk.replacements.keys().iterator();
        while( scan.hasNext() ){
            int offset = scan.nextInt();
            reloc.put( offset, curPk.replacements.get( offset ) );
        }
        curPk.replacements = null;
    }

    private final void rewriteSqlText() throws SchemaException
    {
        IntKeyCache reloc = new IntKeyCache();
        // Gathers replacements from each block's query and from its parts starting at index 1.
        for( int p=0; p<blocks.length; ++p ){
            ParamDescriptor block = blocks[p];
            Query curPk = block.query;
            transferMappings( curPk, reloc );
            if( curPk.parts != null ){
                for( int c=1; c<curPk.parts.length; ++c ){
                    transferMappings( curPk.parts[ c ], reloc );
                }
            }
        }

        int offsets[] = new int[ reloc.size() ];
        ObjectIterator scan = reloc.keys().iterator();
        for( int c=0; c<offsets.length; ++c ){
            int pos = scan.nextInt();
            offsets[ c ] = pos;
        }
        // Sorted ascending so cpos only moves forward; substring(cpos, pos) throws if an offset
        // lies before the end of the previous replacement.
        ArrayUtil.sort( offsets );

        // Replace the text from each recorded position up to the next '*'
        StringBuffer b = new StringBuffer();
        int cpos = 0;
        for( int p=0; p<offsets.length; ++p ){
            int pos = offsets[ p ];
            String placeholder = (String)reloc.get( pos );
            if( placeholder == null ){
                continue;
            }
            String front = sqlText.substring( cpos, pos );
            // Example: for text SELECT * FROM T with replacement A at offset 7, it copies "SELECT
            // " and resumes after the star at 8. Once the tail is added, the result is SELECT  A
            // FROM T.
            cpos = sqlText.indexOf( "*", pos ) + 1;
            b.append( front );
            b.append(' ');
            b.append( placeholder );
            b.append(' ');
        }
        // Text after the last replaced star is kept as is; with no replacements the whole text is
        // copied unchanged.
        String tail = sqlText.substring( cpos, sqlText.length() );
        b.append( tail );
        sqlText = b.toString();
    }

    @Override
    final void setFlagUnsupported( boolean flag ) throws SchemaException
    {
        // Always throws error 55 for this statement type.
        throw ErrorFactory.forCode( 55 );
    }

    /**
     * Walks each block's chain of queries through next and returns the owner of every statement
     * found, in block order.
     */
    final AccessControl.Grant[] collectReferences()
    {
        BundleList refs = new BundleList();
        for( int c=0; c<blocks.length; ++c ){
            ParamDescriptor block = blocks[c];
            for( Query pk=block.query; pk != null; pk = pk.next ){
                ArrayList instances = new ArrayList();
                pk.collectStatements( instances );
                for( int m=0; m<instances.size(); ++m ){
                    BaseStatement s = (BaseStatement)instances.get( m );
                    refs.add( s.grant.owner );
                }
            }
        }
        return refs.toArray( new AccessControl.Grant[ refs.size() ] );
    }

    final boolean dependsOn( QueryStatement other )
    {
        // A statement never counts as depending on itself.
        if( other == this ){
            return false;
        }
        for( int c=0; c<blocks.length; ++c ){
            ParamDescriptor block = blocks[c];
            if( block.referencedStatement == other ){
                return true;
            }
        }
        return false;
    }

    /**
     * True when any statement in any block's query chain has a grant that def matches.
     */
    final boolean containsNode( BaseStatement def )
    {
        for( int c=0; c<blocks.length; ++c ){
            ParamDescriptor block = blocks[c];
            for( Query pk = block.query; pk != null; pk = pk.next ){
                ArrayList nodes = new ArrayList();
                pk.collectStatements( nodes );
                for( int n=0; n<nodes.size(); ++n ){
                    BaseStatement stmt = (BaseStatement)nodes.get( n );
                    if( def.matchesGrant( stmt.grant ) ){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Searches only when def is used somewhere. The search covers nodes collected with 2 from the
     * last block's query only, and needs both the name and a grant match. colName must not be
     * null.
     */
    final boolean hasNamedMatch( BaseStatement def, String colName )
    {
        if( containsNode( def ) )
        {
            ExpressionNode.Collector nodes = new ExpressionNode.Collector();
            ParamDescriptor block = blocks[ blocks.length-1 ];
            nodes.collect( block.query, 2 );
            for( ObjectIterator scan = nodes.iterator(); scan.hasNext(); ){
                ExpressionNode colInfo = (ExpressionNode)scan.next();
                if( colName.equals( colInfo.getColumnName() ) ){
                    if( def.matchesGrant( colInfo.getGrant() ) ){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares column descriptors by reference among nodes collected with 71 from the last block's
     * query; blocks must not be empty.
     */
    final boolean containsTarget( ColumnDescriptor field )
    {
        ExpressionNode.Collector nodes = new ExpressionNode.Collector();
        ParamDescriptor block = this.blocks[ this.blocks.length-1 ];
        nodes.collect( block.query, 71 );
        for( ObjectIterator scan = nodes.iterator(); scan.hasNext(); ){
            ExpressionNode colInfo = (ExpressionNode)scan.next();
            if( colInfo.column == field ){
                return true;
            }
        }
        return false;
    }

    /**
     * Root query of mainBlock, resolved during bindBlocks.
     */
    Query						rootNode;
    ParamDescriptor				mainBlock;
    /**
     * Holds the rewritten text once the constructor finishes.
     */
    private String sqlText;
    private AccessControl.Grant[]		allowedRefs;
    AccessControl.Grant					defaultRef;
    /**
     * Blocks from the parser; the last one is the only one searched by hasNamedMatch and
     * containsTarget.
     */
    ParamDescriptor[]			blocks;
}
