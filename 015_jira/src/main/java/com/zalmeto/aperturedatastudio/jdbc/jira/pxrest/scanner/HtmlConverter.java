package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Takes the JSON document embedded in an HTML page: the text from the first '{' or '[' to its
 * matching bracket, outside string literals; the whole page when there is none.
 */
public class HtmlConverter
{
    public String convert(ManagedResource response)
    {
        String page;
        try (InputStream in = response.getStream())
        {
            page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw ApiException.wrap(e);
        }
        int start = -1;
        for (int i = 0; i < page.length() && start < 0; i++)
        {
            char c = page.charAt(i);
            if (c == '{' || c == '[')
            {
                start = i;
            }
        }
        if (start < 0)
        {
            return page;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < page.length(); i++)
        {
            char c = page.charAt(i);
            if (inString)
            {
                if (c == '\\')
                {
                    i++;
                }
                else if (c == '"')
                {
                    inString = false;
                }
            }
            else if (c == '"')
            {
                inString = true;
            }
            else if (c == '{' || c == '[')
            {
                depth++;
            }
            else if ((c == '}' || c == ']') && --depth == 0)
            {
                return page.substring(start, i + 1);
            }
        }
        return page.substring(start);
    }
}
