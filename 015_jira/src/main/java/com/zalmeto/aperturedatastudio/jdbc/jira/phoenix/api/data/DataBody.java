package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

/** The body of a request that writes a row: an unnamed object. */
public class DataBody extends DataObject
{
    public DataBody()
    {
        super("");
    }

    /** Appends the body as JSON text; pretty adds line breaks between members. */
    public void writeJson(StringBuilder sb, boolean pretty)
    {
        int start = sb.length();
        appendJson(sb);
        if (pretty)
        {
            try
            {
                String text = sb.substring(start);
                sb.setLength(start);
                sb.append(com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils.MAPPER.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils.MAPPER.readTree(text)));
            }
            catch (java.io.IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
