package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ChecksumConfigSourceTest
{
    private static ChecksumConfigSource source(String path, String content)
    {
        byte[] expected = ChecksumConfigSource.hash(content.getBytes(StandardCharsets.UTF_8));
        return new ChecksumConfigSource()
        {
            @Override
            protected String getConfigPath()
            {
                return path;
            }

            @Override
            protected byte[] getExpectedChecksum()
            {
                return expected;
            }
        };
    }

    @Test
    void matchingFileIsReturnedAndCarriageReturnsAreIgnored()
    {
        // cfg/crlf.rest holds "{\r\n  \"a\": 1\r\n}\r\n"
        assertNotNull(source("/cfg/crlf.rest", "{\n  \"a\": 1\n}\n").getConfigURL(null));
    }

    @Test
    void changedFileIsRejectedWith9820()
    {
        ApiException e = assertThrows(ApiException.class, () -> source("/cfg/crlf.rest", "{\n  \"a\": 2\n}\n").getConfigURL(null));
        assertEquals(9820, e.getErrorCode());
    }
}
