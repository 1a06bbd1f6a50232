package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.ColumnStreamValue;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.LobBase;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8ParameterCall;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Request;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Response;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Session;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetConverter;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

public class OracleImplClob extends LobBase
{
    private static String	footprint			= "$Revision$";
    private long			cachedLength		= 0;
    private boolean			lengthKnown			= false;
    private OracleImplConnection implConn;
    private OracleInternalParameterSet	paramSet	= null;
    boolean					open				= false;
    public OracleLOBLocator locator;
    private int			 	charLengthCache;
    private char[]			charCache;
    private int			 	bufferLength;
    private byte[]			buffer;
    private int				cachedCharCount;
    private char[]			cachedChars;
    private OracleDataClob	sourceData;

    public OracleImplClob(OracleLOBLocator locator, OracleImplConnection implConn, OracleDataClob sourceData) throws SQLException
    {
        super (implConn.context.exceptions);
        open = true;
        this.implConn = implConn;
        lengthKnown = false;
        this.locator = locator;
        charLengthCache = -1;
        bufferLength = -1;
        cachedCharCount = -1;
        this.sourceData = sourceData;
        if (sourceData != null)
        {
            if (sourceData.lobLength >= 0)
            {
                cachedLength = sourceData.lobLength; lengthKnown = true;
            }
            bufferLength = sourceData.prefetchLength;
            if (bufferLength > 0)
            {
                if (buffer == null || buffer.length < bufferLength)
                    buffer = new byte[bufferLength];
                System.arraycopy(sourceData.prefetchData, 0, buffer, 0, bufferLength);
            }
        }
    }

    void initFrom(OracleLOBLocator locator, OracleDataClob sourceData) throws SQLException
    {
        open = true;
        lengthKnown = false;
        this.locator.copyFrom(locator);
        charLengthCache = -1;
        bufferLength = -1;
        cachedCharCount = -1;
        this.sourceData = sourceData;
        if (sourceData != null)
        {
            if (sourceData.lobLength >= 0)
            {
                cachedLength = sourceData.lobLength; lengthKnown = true;
            }
            bufferLength = sourceData.prefetchLength;
            if (bufferLength > 0)
            {
                if (buffer == null || buffer.length < bufferLength)
                    buffer = new byte[bufferLength];
                System.arraycopy(sourceData.prefetchData, 0, buffer, 0, bufferLength);
            }
        }
    }

    protected void loadCharCache() throws SQLException
    {
        cachedCharCount = 0;
        cachedChars = null;
        if (bufferLength > 0)
        {
            cachedChars = new char[bufferLength];
            cachedCharCount = decodeBytes(cachedChars, 0, buffer, 0, bufferLength);
        }
    }

    protected void loadLocatorChars() throws SQLException
    {
        charLengthCache = 0;
        charCache = null;
        if (locator.getChunkSize() > 0)
        {
            charCache = new char[locator.getChunkSize()];
            charLengthCache = decodeBytes(charCache, 0, locator.getData(),
                    locator.getChunkOffset() + 1, locator.getChunkSize());
        }
    }

    private int decodeBytes(char[] chars, int offset, byte[] src, int srcOff, int length)
            throws SQLException
    {
        int c;
        if (length > 0)
        {
            c = 0;
            switch (locator.getEncoding())
            {
                case 1:
                    CharsetConverter.decodeUtf16Le(src, srcOff, chars, offset, length);
                    c = length / 2;
                    break;
                case 2:
                    CharsetConverter.decodeUtf16Be(src, srcOff, chars, offset, length);
                    c = length / 2;
                    break;
                case 3:
                {
                    // each character is prefixed by the number of bytes that follow it (0, 1 or 2)
                    int dstIdx = 0;
                    for (int maxIdx = srcOff + length; srcOff < maxIdx;)
                    {
                        switch (src[srcOff++])
                        {
                            case 0x00:
                                chars[offset + dstIdx++] = '\u0000';
                                break;
                            case 0x01:
                                chars[offset + dstIdx++] = (char) (src[srcOff++] & (char) 0xff);
                                break;
                            case 0x02:
                                try
                                {
                                    chars[offset + dstIdx++] = (char) (((src[srcOff++] & 0xff) << 8) | (src[srcOff++] & 0xff));
                                }
                                catch (ArrayIndexOutOfBoundsException ex)
                                {
                                    System.out.println("Hello");
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    c = dstIdx;
                    break;
                }
                case 4:
                    if (locator.getCharsetId() == 2000)
                    {
                        CharsetConverter.decodeUtf16Be(src, srcOff, chars, offset, length);
                        c = length / 2;
                    }
                    else if (locator.getCharsetId() == 31)
                    {
                        CharsetConverter.decodeSingleByte(src, srcOff, chars, offset, length);
                        c = length;
                    }
                    else
                    {
                        try
                        {
                            c = locator.getConverter().decode(src, srcOff, length, chars, offset);
                        }
                        catch (Exception ex)
                        {
                            throw implConn.context.exceptions.wrap(ex);
                        }
                    }
                    break;
                default:
                    break;
            }
            // optionally pass the decoded characters through the connection charset and back
            if (locator.getEncoding() != 4 && implConn.roundTripCharset)
            {
                CharsetInfo charsetInfo = implConn.charset;
                try
                {
                    byte[] bs = charsetInfo.encode(chars, offset, c);
                    charsetInfo.decode(bs, 0, bs.length, chars, offset);
                }
                catch (Exception ex)
                {
                }
            }
            return c;
        }
        return 0;
    }

    public OracleImplClob(OracleImplStatement statement,
    		ColumnStreamValue columnStream, int reqCharSet, boolean _setAsciiStream,
    		String seedString, byte[] seedBytes) throws SQLException
    {
        super (statement.context.exceptions);

        implConn = statement.implConn;

        Net8Session session = implConn.NSPTDAPacket;
        Net8Request request;
        Net8Response response;

        byte[] lobLocatorBuffer = new byte[86];
        lobLocatorBuffer[1] = 84;

        // ask the server to create a new LOB and return its locator
        request = implConn.getLobRequest();
        request.init(272, implConn, null, 0);

        request.locatorBytes = lobLocatorBuffer;
        request.locatorLength = lobLocatorBuffer.length;

        if (_setAsciiStream)
            request.offset = 2;
        else
            request.offset = 1;
        request.lobType = 112;
        request.duration = 10;
        request.sendAmount = true;
        request.amount = 10;
        request.hasCharsetId = true;
        request.charsetId = (short)reqCharSet;
        request.options = new int[1];
        request.options[0] = 0;

        session.addRequest(request);
        session.completeMessage();
        session.flush();

        response = implConn.getLobResponse();
        implConn.receiveResponse(request, response);

        if (response.errorCode != 0)
        {
            String args[] = new String[1];
            args[0] = response.errorMessage;
            throw implConn.context.exceptions.createException(6001,
                    args, response.getSQLState(), response.errorCode);
        }

        locator = new OracleLOBLocator(request.locatorBytes, false, true,
        							   statement.getSettings().getLobSetting(), implConn);

        locator.setCharsetId(reqCharSet);

        char[] buffer;

        Reader reader;
        long offset = 1;
        if (seedString == null)
        {
            int type = columnStream.getType();
            switch (type)
            {
                case 18:
                case 10:
                case 15:
                case 2:
                case 14:
                case 17:
                case 20:
                    reader = columnStream.getReader(-1, implConn.connection, implConn.context.exceptions);
                    break;
                default:
                    reader = new StringReader(columnStream.getString(-1, implConn.context.exceptions));
                    break;
            }

            buffer = implConn.getCharBuffer();
            int i = 0;
            try
            {
                while ((i = reader.read(buffer)) > 0)
                {
                    writeChars(offset, buffer, 0, i, null);
                    offset += i;
                }
            }
            catch (IOException ex)
            {
                throw implConn.context.exceptions.wrap(ex);
            }

            lengthKnown = true;
            cachedLength = offset - 1;
        }
        else if (seedString.length() != 0)
        {
            writeChars(offset, StringUtils.getValue(seedString), StringUtils.getOffset(seedString),
                    seedString.length(), seedBytes);
            offset += seedString.length();
            cachedLength = offset - 1;
            lengthKnown = true;
        }
    }

    @Override
    public long getChunkSize()
    {
        return implConn.lobChunkSize;
    }

    @Override
    public boolean isRandomAccess()
    {
        return true;
    }

    @Override
    public long indexOf(String pattern, long start) throws SQLException
    {
        long result = -1;
        CallableStatement st = null;
        try
        {
            st = implConn.connection.prepareCall("{?=call dbms_lob.instr(?, ?, ?, ?)}");
            st.registerOutParameter(1, Types.INTEGER);
            st.setObject(2, locator.getData(), 12345);
            byte[] b;
            if (locator.getCharsetId() == 2000)
                b = pattern.getBytes("UTF-16BE");
            else
                b = implConn.charset.encodeString(pattern);
            if (b.length > 4096)
            {
                byte[] shortb = new byte[4096];
                System.arraycopy(b, 0, shortb, 0, 4096);
                b = shortb;
            }
            st.setObject(3, b, 998);
            st.setInt(4, (int)start);
            st.setInt(5, 1);
            st.execute();
            result = st.getLong(1);
        }
        catch(Exception e)
        {
            throw implConn.context.exceptions.wrap(e);
        }
        finally
        {
            if (st != null)
                st.close();
        }
        if (result == 0)
            result = -1;
        return result;
    }

    @Override
    public long length() throws SQLException
    {
        if (charLengthCache == -1)
            loadLocatorChars();
        if (charLengthCache > 0)
            return charLengthCache;
        if (lengthKnown)
            return cachedLength;

        Net8Session session = implConn.NSPTDAPacket;
        Net8Request request;
        Net8Response response;

        request = implConn.getLobRequest();
        request.init(1,implConn,locator.getData(),
        				locator.length());
        session.addRequest(request);
        session.completeMessage();
        session.flush();

        response = implConn.getLobResponse();

        implConn.receiveResponse(request, response);

        if (response.errorCode != 0)
        {
            String args[] = new String[1];
            args[0] = response.errorMessage;
            throw implConn.context.exceptions.createException(6001,
                    args, response.getSQLState(), response.errorCode);
        }

        cachedLength = request.amount;
        lengthKnown = true;
        return cachedLength;
    }

    @Override
    public void close() throws SQLException
    {
        if(open)
        {
            if(null != locator.lobBuffer)
            {
                synchronized(implConn.connection)
                {
                    implConn.releaseBuffer(locator.lobBuffer);
                }
            }
            open = false;
        }
    }

    @Override
    public int getChars(char[] buffer, int offset, long start, int length) throws SQLException
    {
        if (charLengthCache == -1)
            loadLocatorChars();
        if (charLengthCache > 0)
        {
            System.arraycopy(charCache, (int)start - 1, buffer, offset, length);
            return length;
        }
        if (cachedCharCount == -1)
            loadCharCache();

        int readLength = 0;
        if (cachedCharCount > 0 && start <= cachedCharCount)
        {
            if (length <= cachedCharCount - start + 1)
            {
                System.arraycopy(cachedChars, (int)start - 1, buffer, offset, length);
                return length;
            }
            readLength = (int) (cachedCharCount - start + 1);
            System.arraycopy(cachedChars, (int)start - 1, buffer, offset, readLength);

            // the cached part is copied, the remainder is fetched from the server
            start += readLength;
            offset += readLength;
            length -= readLength;
        }

        Net8Session session = implConn.NSPTDAPacket;
        Net8Request request;
        Net8Response response;

        request = implConn.getLobRequest();
        request.init(2,implConn,locator.getData(),
        				locator.length());
        request.sendAmount = true;
        request.amount = length;
        request.offset = start;

        session.addRequest(request);
        session.completeMessage();
        session.flush();

        response = implConn.getLobResponse();

        int plsql = implConn.receiveResponse(request, response);

        if (response.errorCode != 0)
        {
            String args[] = new String[1];
            args[0] = response.errorMessage;
            throw implConn.context.exceptions.createException(6001,
                    args, response.getSQLState(), response.errorCode);
        }

        int i, len = 0;

        byte[] buf = implConn.readBuffer;
        if (buf.length < (length * locator.getCsFormId()))
        {
            buf = new byte[(length * locator.getCsFormId() + 1023) & (~1023)];
            implConn.readBuffer = buf;
        }
        if (plsql == 14)
        {
            try
            {
                if (session.input.pendingSkip == 0)
                {
                    // read chunk by chunk until the last chunk is seen
                    boolean lastData = false;
                    while (!lastData)
                    {
                        session.input.readChunkHeader();
                        lastData = (session.input.getChunkStatus() == 3);
                        i = session.input.getChunkLength();
                        session.input.skip(session.input.pendingSkip);
                        session.input.readFully(buf, len, i);
                        len += i;
                    }
                    session.input.pendingSkip = 0;
                }
                else
                {
                    len = session.input.readBytes(buf, 0, length);
                }
            }
            catch (ConversionException ex)
            {
                throw exceptions.wrap(ex);
            }
        }

        implConn.receiveResponse(request, response);

        if (response.errorCode != 0)
        {
            String args[] = new String[1];
            args[0] = response.errorMessage;
            throw implConn.context.exceptions.createException(6001,
                    args, response.getSQLState(), response.errorCode);
        }

        return readLength + decodeBytes(buffer, offset, buf, 0, len);
    }

    @Override
    public void truncate(long length) throws SQLException
    {
        Net8Session session = implConn.NSPTDAPacket;
        Net8Request request;
        Net8Response response;

        request = implConn.getLobRequest();
        request.init(32,implConn,locator.getData(),
        				locator.length());
        request.sendAmount = true;
        request.amount = length;

        session.addRequest(request);
        session.completeMessage();
        session.flush();

        response = implConn.getLobResponse();
        implConn.receiveResponse(request, response);

        if (response.errorCode != 0)
        {
            String args[] = new String[1];
            args[0] = response.errorMessage;
            throw implConn.context.exceptions.createException(6001,
                    args, response.getSQLState(), response.errorCode);
        }

        locator.setData(request.locatorBytes);
        lengthKnown = false;
        bufferLength = -1;
        cachedCharCount = -1;
        charLengthCache = -1;
        if (sourceData != null)
        {
            sourceData.lobLength = -1;
            sourceData.prefetchLength = -1;
        }
    }

    public int writeChars(long offset, char[] buffer, int start, int len,
    		byte[] cSetStringBytes) throws SQLException
    {
        byte[] ucBytes = null;
        switch(locator.getEncoding())
        {
            case 1:
                ucBytes = CharsetConverter.encodeUtf16Le(buffer, start, len);
                break;
            case 2:
                ucBytes = CharsetConverter.encodeUtf16Be(buffer, start, len);
                break;
            case 3:
                ucBytes = new byte[len * 3];
                for (int i = 0, idx = 0; i < len; i++)
                {
                    ucBytes[idx++] = 0x02;
                    ucBytes[idx++] = (byte) ((buffer[start] >> 8) & 0xFF);
                    ucBytes[idx++] = (byte) (buffer[start] & 0xFF);
                    start++;
                }
                break;
            case 4:
                if (locator.getCharsetId() == 2000)
                {
                    ucBytes = CharsetConverter.encodeUtf16Be(buffer, start, len);
                }
                else
                {
                    if(cSetStringBytes == null)
                    {
                        CharsetInfo charsetInfo = implConn.context.getNlsSettings().getCharset();
                        try
                        {
                            ucBytes = charsetInfo.encode(buffer, start, len);
                        }
                        catch (ConversionException ex)
                        {
                            throw implConn.context.exceptions.wrap(ex);
                        }
                    }else
                    {
                        ucBytes = cSetStringBytes;
                    }
                }
                break;
        }
        Net8Session session = implConn.NSPTDAPacket;
        Net8Request request;
        Net8Response response;

        request = implConn.getLobRequest();
        request.init(64, implConn, locator.getData(),
        		locator.length());
        request.sendAmount = true;
        request.amount = len;
        request.offset = offset;
        session.addRequest(request);
        if (paramSet == null)
        {
            paramSet = new OracleInternalParameterSet();
        }
        else
        {
            paramSet.reset();
        }

        // Temporary LOBs: the data is written straight to the stream in chunks of at most 8060 bytes
        if (implConn.rawLobWrite && locator.isTemporary())
        {
            try
            {
                session.output.writeByte((byte)14);
                session.completeMessage();
                int offsets = 0,
                chunkLimit = 8060;

                if (implConn.lobPacketHeader == null)
                {
                    implConn.lobPacketHeader = new byte[72];
                    implConn.lobPacketHeader[implConn.context.packetLengthIndex] = 72;
                    implConn.lobPacketHeader[4] = 15;
                }
                int chunkSize = chunkLimit;
                while (offsets < ucBytes.length)
                {
                    if (ucBytes.length - offsets > chunkLimit)
                    {
                        chunkSize = chunkLimit;
                        implConn.lobPacketHeader[11] = 2;
                    }
                    else
                    {
                        chunkSize = ucBytes.length - offsets;
                        implConn.lobPacketHeader[11] = 3;
                    }
                    implConn.lobPacketHeader[14] = implConn.lobPacketHeader[20] = (byte) (chunkSize >> 8);
                    implConn.lobPacketHeader[15] = implConn.lobPacketHeader[21] = (byte) chunkSize;
                    session.output.stream.write(implConn.lobPacketHeader, 0, implConn.lobPacketHeader.length);
                    session.output.stream.write(ucBytes, offsets, chunkSize);
                    offsets = offsets + chunkSize;
                }

            } catch (Exception ex)
            {
                System.out.println("Problem sending mystery packet");
                throw implConn.context.exceptions.wrap(ex);
            }
        }
        else
        {
            OracleInternalParameter ihp = paramSet.addParameter();
            ihp.init(23,
                    0,
                    0,
                    0,
                    0,
                    0,
                    null,
                    implConn.context.charset);
            ihp.data = ucBytes;
            ihp.length = ucBytes.length;
            ihp.flags = 32;

            Net8ParameterCall pc = implConn.newParameterCall(14);
            pc.setParameters(paramSet);
            session.addParameterCall(pc);
            session.completeMessage();
        }

        session.flush();

        response = implConn.getLobResponse();
        implConn.receiveResponse(request, response);
        if (response.errorCode != 0)
        {
            String args[] = new String[1];
            args[0] = response.errorMessage;
            throw implConn.context.exceptions.createException(6001,
                    args, response.getSQLState(), response.errorCode);
        }

        locator.setData(request.locatorBytes);
        lengthKnown = false;
        bufferLength = -1;
        cachedCharCount = -1;
        charLengthCache = -1;
        if (sourceData != null)
        {
            sourceData.lobLength = -1;
            sourceData.prefetchLength = -1;
        }

        // Return the number of characters written.
        return (int)request.amount;
    }

    @Override
    public int putChars(long offset, char[] buffer, int start, int len) throws SQLException
    {
        return writeChars(offset, buffer, start, len, null);
    }
}
