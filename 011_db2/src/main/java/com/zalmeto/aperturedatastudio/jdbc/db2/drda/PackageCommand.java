/*
 * Builds DRDA request chains for a package and handles the reply code points specific to them.
 * Every request begins with the database name padded to 18 bytes and names the package through the
 * shared packageDescriptor. Because the constructor creates that descriptor while the packageName
 * field is still null, a name reaches the descriptor only through setPackageName. prepareStatement
 * stores a parameter row, and the private descriptor writers encode it in a layout chosen by
 * server platform code and protocol version. processReply records some replies as pending errors
 * and passes the rest to DrdaReplyProcessor.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public final class PackageCommand extends DrdaReplyProcessor
{

    private static String footprint = "$Revision$";

    /**
     * Left null by the constructor; only setPackageName assigns it.
     */
    protected String packageName = null;

    /**
     * Set by prepareStatement and read by the two descriptor writers; it keeps its value after
     * that call.
     */
    public ParameterRow sectionDescriptor;
    protected String isolationLevel;
    protected String defaultQualifier;
    protected String packageOwner;
    protected String collectionId;
    /**
     * Written as-is into code point 4420: by bind only on the gated path, and by dropPackage
     * always.
     */
    protected String consistencyToken;
    protected int dynamicSections;
    /**
     * Chooses value 9247 or 9248 for parameter 8476 in bind and, on the gated path, adds a second
     * token parameter.
     */
    protected boolean keepDynamic;
    protected PackageIdentifier packageDescriptor;

    public PackageCommand( DB2ImplConnection db2ImplConnection, DrdaConnection drdaConnection, DrdaBuffer drdaBuffer,
                           DrdaWriter drdaWriter, String packageName, String collectionId, String isolationLevel,
                           String defaultQualifier, String packageOwner, String consistencyToken,
                           boolean keepDynamic )
    {
        super( db2ImplConnection, drdaConnection, drdaBuffer, drdaWriter );
        this.collectionId = collectionId;
        this.isolationLevel = isolationLevel;
        this.defaultQualifier = defaultQualifier;
        this.packageOwner = packageOwner;
        this.consistencyToken = consistencyToken;
        this.keepDynamic = keepDynamic;
        // this.packageName is still null here, so the descriptor starts without a name until
        // setPackageName updates it.
        packageDescriptor = new PackageIdentifier( db2ImplConnection.databaseName, this.collectionId, this.packageName, 0,
                null );
    }

    public final void setPackageName( String packageName )
    {
        this.packageName = packageName;
        packageDescriptor.setPackageName( packageName );
    }

    public final void setKeepDynamic( boolean keepDynamic )
    {
        this.keepDynamic = keepDynamic;
    }

    public final void setIsolationLevel( String isolationLevel )
    {
        this.isolationLevel = isolationLevel;
    }

    public final void bind() throws DrdaException
    {
        // One DSS carries command 8194, and its parameters follow in a fixed order. Most are
        // 6-byte triplets made of a length of 6, a 2-byte code point and a 2-byte value.
        int dssStart = writer.beginDss( (short) 1, (short) 0, 1 );
        int commandStart = writer.beginCodePoint( (short) 8194 );
        // 22 is 4 header bytes plus the database name padded with byte 64 to 18 bytes.
        writer.writeShort( 22 );
        writer.writeShort( 8464 );
        writer.writePaddedString( implConn.databaseName, connectionState.currentCodePage, 18, (byte) 64 );
        writer.writePackageName( packageDescriptor );
        // Token parameters are sent only when protocolVersion is at least 6 and the platform code
        // is exactly 3. With keepDynamic, a second parameter 8493 repeats the same token.
        if ( connectionState.protocolVersion >= 6 && connectionState.serverPlatformCode == 3 )
        {
            int tokenStart = writer.beginCodePoint( (short) 4420 );
            writer.writeString( consistencyToken );
            writer.endCodePoint( tokenStart );
            if ( keepDynamic )
            {
                int dynamicTokenStart = writer.beginCodePoint( (short) 8493 );
                writer.writeString( consistencyToken );
                writer.endCodePoint( dynamicTokenStart );
            }
        }
        writer.writeShort( 6 );
        writer.writeShort( 8475 );
        writer.writeShort( 9244 );
        writer.writeShort( 6 );
        writer.writeShort( 8477 );
        writer.writeShort( 9250 );
        writer.writeShort( 6 );
        writer.writeShort( 8496 );
        writer.writeShort( 9274 );
        // Parameter 8454 is left out when the platform code is 8 or the server is legacy.
        if ( connectionState.serverPlatformCode != 8 && !connectionState.isLegacyServer() )
        {
            writer.writeShort( 6 );
            writer.writeShort( 8454 );
            writer.writeShort( 31 );
        }
        // A null defaultQualifier leaves out parameter 8488 entirely instead of sending blanks.
        if ( defaultQualifier != null )
        {
            writer.writeShort( 22 );
            writer.writeShort( 8488 );
            writer.writePaddedString( defaultQualifier, connectionState.currentCodePage, 18, (byte) 64 );
        }
        writer.writeShort( 6 );
        writer.writeShort( 8495 );
        writer.writeShort( 1 );
        writer.writeShort( 6 );
        writer.writeShort( 8478 );
        writer.writeShort( 9253 );
        // Letters map case-insensitively: U to 9281, C to 9282, R to 9283, S to 9284 and N to
        // 9285. Any other string throws DrdaException 7073 carrying the value, and the parameters
        // already written stay in the writer's buffer. A null level throws NullPointerException at
        // equalsIgnoreCase.
        int isolationCodePoint = 0;
        if ( isolationLevel.equalsIgnoreCase( "U" ) )
        {
            isolationCodePoint = 9281;
        }
        else if ( isolationLevel.equalsIgnoreCase( "C" ) )
        {
            isolationCodePoint = 9282;
        }
        else if ( isolationLevel.equalsIgnoreCase( "R" ) )
        {
            isolationCodePoint = 9283;
        }
        else if ( isolationLevel.equalsIgnoreCase( "S" ) )
        {
            isolationCodePoint = 9284;
        }
        else if ( isolationLevel.equalsIgnoreCase( "N" ) )
        {
            isolationCodePoint = 9285;
        }
        else
        {
            String[] param = { isolationLevel };
            throw new DrdaException( 7073, param );
        }
        writer.writeShort( 6 );
        writer.writeShort( 8484 );
        writer.writeShort( isolationCodePoint );
        writer.writeShort( 6 );
        writer.writeShort( 8476 );
        if ( keepDynamic )
        {
            writer.writeShort( 9247 );
        }
        else
        {
            writer.writeShort( 9248 );
        }
        // The owner is optional and, unlike the 18-byte padded fields, is written as a
        // variable-length code point.
        if ( packageOwner != null )
        {
            int ownerStart = writer.beginCodePoint( (short) 8497 );
            writer.writeString( packageOwner );
            writer.endCodePoint( ownerStart );
        }
        writer.writeShort( 6 );
        writer.writeShort( 8498 );
        writer.writeShort( 9239 );
        writer.writeShort( 6 );
        writer.writeShort( 8482 );
        writer.writeShort( 9257 );
        writer.writeShort( 6 );
        writer.writeShort( 8483 );
        writer.writeShort( 9262 );
        // 5 bytes is 4 header bytes plus the single byte 243. This parameter is sent from protocol
        // 7 on, and only when the platform code is not 3.
        if ( connectionState.protocolVersion >= 7 && connectionState.serverPlatformCode != 3 )
        {
            writer.writeShort( 5 );
            writer.writeShort( 8551 );
            writer.writeByte( 243 );
        }
        writer.endCodePoint( commandStart );
        writer.endDss( dssStart );
    }

    public final void prepareStatement( String sql, int packageSection, ParameterRow sectionDescriptor )
            throws DrdaException, SQLException
    {
        this.sectionDescriptor = sectionDescriptor;
        // Up to three DSSs are written: the command, the SQL text and, for a non-null row, the
        // parameter descriptor. Each DSS that has a successor is begun with 80 as its second
        // argument, and the last one with 0.
        int dssStart = writer.beginDss( (short) 1, (short) 80, 1 );
        int commandStart = writer.beginCodePoint( (short) 8196 );
        writer.writeShort( 22 );
        writer.writeShort( 8464 );
        writer.writePaddedString( implConn.databaseName, connectionState.currentCodePage, 18, (byte) 64 );
        // The section number is stored on the shared descriptor, so it carries into later requests
        // that use packageDescriptor.
        packageDescriptor.setSectionNumber( packageSection );
        writer.writePackageSection( packageDescriptor, false, false );
        // 8 is 4 header bytes plus the 4-byte section number written by writeInt.
        writer.writeShort( 8 );
        writer.writeShort( 8471 );
        writer.writeInt( packageSection );
        if ( connectionState.protocolVersion >= 7 )
        {
            writer.writeShort( 6 );
            writer.writeShort( 8486 );
            writer.writeShort( 9270 );
        }
        writer.endCodePoint( commandStart );
        writer.endDss( dssStart );
        // The SQL text DSS uses type 3, or 4 when the connection supports batching.
        int dssType = 3;
        if ( connectionState.supportsBatch )
        {
            dssType = 4;
        }
        int statementDss;
        if ( sectionDescriptor != null )
        {
            statementDss = writer.beginDss( (short) dssType, (short) 80, 1 );
        }
        else
        {
            statementDss = writer.beginDss( (short) dssType, (short) 0, 1 );
        }
        int statementStart = writer.beginCodePoint( (short) 9236 );
        // Above protocol 6, the bytes 255 and 0 come before the encoded SQL text.
        if ( connectionState.protocolVersion > 6 )
        {
            writer.writeByte( 255 );
            writer.writeByte( 0 );
            writer.writeEncodedString( sql, connectionState.sbcsConverter );
        }
        else
        {
            writer.writeEncodedString( sql, connectionState.sbcsConverter );
        }
        writer.endCodePoint( statementStart );
        if ( connectionState.supportsBatch )
        {
            writer.endDss( statementDss );
        }
        else
        {
            writer.endDss( statementDss );
        }
        // The descriptor DSS uses type 3 whether or not batching is supported.
        if ( sectionDescriptor != null )
        {
            int descriptorDss = writer.beginDss( (short) 3, (short) 0, 1 );
            int descriptorStart = writer.beginCodePoint( (short) 9241 );
            writeColumnDescriptors();
            writer.endCodePoint( descriptorStart );
            writer.endDss( descriptorDss );
        }
    }

    public final void writeDynamicSections( int sectionNumber ) throws DrdaException
    {
        // Uses the same database-name and package-name prefix as bind, then parameter 8487 with
        // the section number as a 2-byte value, under command 8201.
        int dssStart = writer.beginDss( (short) 1, (short) 0, 1 );
        int commandStart = writer.beginCodePoint( (short) 8201 );
        writer.writeShort( 22 );
        writer.writeShort( 8464 );
        writer.writePaddedString( implConn.databaseName, connectionState.currentCodePage, 18, (byte) 64 );
        writer.writePackageName( packageDescriptor );
        writer.writeShort( 6 );
        writer.writeShort( 8487 );
        writer.writeShort( sectionNumber );
        writer.endCodePoint( commandStart );
        writer.endDss( dssStart );
    }

    public final void dropPackage() throws DrdaException
    {
        // Unlike bind, the package is identified with writeSqlDescriptor, and the consistency
        // token is sent without any platform or protocol check.
        int dssStart = writer.beginDss( (short) 1, (short) 0, 1 );
        int commandStart = writer.beginCodePoint( (short) 8199 );
        writer.writeShort( 22 );
        writer.writeShort( 8464 );
        writer.writePaddedString( implConn.databaseName, connectionState.currentCodePage, 18, (byte) 64 );
        writer.writeSqlDescriptor( packageDescriptor );
        int tokenStart = writer.beginCodePoint( (short) 4420 );
        writer.writeString( consistencyToken );
        writer.endCodePoint( tokenStart );
        writer.endCodePoint( commandStart );
        writer.endDss( dssStart );
    }

    @Override
    public final boolean processReply( int length, int codePoint, ReplyContext replyContext ) throws SQLException
    {
        try
        {
            switch ( codePoint )
            {
                // For 47 and 53, the remaining length - 4 body bytes are skipped and the reply
                // counts as handled.
                case 47:
                case 53:
                {
                    reader.skipBytes( length - 4 );
                    return true;
                }
                // 8710 and 8713 do not throw here: they store errors 7041 and 7039 in pendingError
                // and return true without reading any body bytes.
                case 8710:
                {
                    pendingError = connectionState.exceptions.getException( 7041 );
                    return true;
                }
                // 8712 and 8728 are accepted with no further action.
                case 8712:
                case 8728:
                {
                    return true;
                }
                case 8713:
                {
                    pendingError = connectionState.exceptions.getException( 7039 );
                    return true;
                }
            }
            // Unmatched code points go to DrdaReplyProcessor. A DrdaException from either path
            // becomes an SQLException.
            return super.processReply( length, codePoint, replyContext );
        }
        catch ( DrdaException e )
        {
            throw connectionState.exceptions.toSQLException( e );
        }
    }

    private void writeColumnDescriptors() throws DrdaException
    {
        try
        {
            // Platform codes 3 and 8 use the writer's normal numeric order; every other platform
            // goes through writeColumnDescriptorsShort.
            if ( connectionState.serverPlatformCode == 3 || connectionState.serverPlatformCode == 8 )
            {
                // The parameter count comes first, then one entry per parameter, fetched 1-based
                // as j + 1.
                writer.writeShort( sectionDescriptor.getParameterCount() );
                for ( int j = 0; j < sectionDescriptor.getParameterCount(); j++ )
                {
                    SqlColumnDescriptor columnDescriptor = sectionDescriptor.getParameter( j + 1, 1 );
                    writer.writeShort( 0 );
                    writer.writeShort( 0 );
                    // The length field is 8 bytes from protocol 6 on and 4 bytes before that.
                    // sqlType 1111 gets length 0, and every other type gets 44.
                    if ( connectionState.protocolVersion >= 6 )
                    {
                        if ( columnDescriptor.sqlType == 1111 )
                        {
                            writer.writeLong( 0L );
                        }
                        else
                        {
                            writer.writeLong( 44L );
                        }
                    }
                    else if ( columnDescriptor.sqlType == 1111 )
                    {
                        writer.writeInt( 0 );
                    }
                    else
                    {
                        writer.writeInt( 44 );
                    }
                    // The DRDA type code comes from messageCatalog, followed by the CCSID: 0 for
                    // type 1111, otherwise the connection's requestedCcsid.
                    writer.writeShort( messageCatalog.toDrdaType( columnDescriptor.sqlType, false ) );
                    if ( columnDescriptor.sqlType == 1111 )
                    {
                        writer.writeShort( 0 );
                    }
                    else
                    {
                        writer.writeShort( connectionState.requestedCcsid );
                    }
                    // Protocol 9 and later add an extra 8-byte zero field to each entry.
                    if ( connectionState.protocolVersion >= 9 )
                    {
                        writer.writeLong( 0L );
                    }
                    // A null type name is encoded as a 2-byte zero length instead of a string.
                    String typeName = columnDescriptor.getTypeName( -1, connectionState.exceptions );
                    if ( typeName != null )
                    {
                        writer.writeEncodedString( typeName, connectionState.sbcsConverter );
                    }
                    else
                    {
                        writer.writeShort( 0 );
                    }
                    // Each entry ends with a 4-byte zero and, from protocol 7 on, the byte 255.
                    writer.writeInt( 0 );
                    if ( connectionState.protocolVersion >= 7 )
                    {
                        writer.writeByte( 255 );
                    }
                }
            }
            else
            {
                writeColumnDescriptorsShort();
            }
        }
        catch ( SQLException e )
        {
            // Any SQLException from the parameter row is replaced by DrdaException 6024, and the
            // original exception is not passed on.
            throw new DrdaException( 6024 );
        }
    }

    // Same descriptor layout as writeColumnDescriptors, written with the reversed numeric writers.
    private void writeColumnDescriptorsShort() throws DrdaException
    {
        // Unlike writeColumnDescriptors, the DRDA type code, the empty type-name length and the
        // type name itself still use the non-reversed writers, and there is no extra 8-byte field
        // at protocol 9.
        try
        {
            writer.writeShortReversed( sectionDescriptor.getParameterCount() );
            for ( int j = 0; j < sectionDescriptor.getParameterCount(); j++ )
            {
                SqlColumnDescriptor columnDescriptor = sectionDescriptor.getParameter( j + 1, 1 );
                writer.writeShortReversed( 0 );
                writer.writeShortReversed( 0 );
                if ( connectionState.protocolVersion >= 6 )
                {
                    if ( columnDescriptor.sqlType == 1111 )
                    {
                        writer.writeLongReversed( 0L );
                    }
                    else
                    {
                        writer.writeLongReversed( 44L );
                    }
                }
                else if ( columnDescriptor.sqlType == 1111 )
                {
                    writer.writeIntReversed( 0 );
                }
                else
                {
                    writer.writeIntReversed( 44 );
                }
                writer.writeShort( messageCatalog.toDrdaType( columnDescriptor.sqlType, false ) );
                if ( columnDescriptor.sqlType == 1111 )
                {
                    writer.writeShortReversed( 0 );
                }
                else
                {
                    writer.writeShortReversed( connectionState.requestedCcsid );
                }
                String typeName = columnDescriptor.getTypeName( -1, connectionState.exceptions );
                if ( typeName != null )
                {
                    writer.writeEncodedString( typeName, connectionState.sbcsConverter );
                }
                else
                {
                    writer.writeShort( 0 );
                }
                writer.writeIntReversed( 0 );
                if ( connectionState.protocolVersion >= 7 )
                {
                    writer.writeByte( 255 );
                }
            }
        }
        catch ( SQLException e )
        {
            // The same replacement by DrdaException 6024 as in writeColumnDescriptors.
            throw new DrdaException( 6024 );
        }
    }

}
