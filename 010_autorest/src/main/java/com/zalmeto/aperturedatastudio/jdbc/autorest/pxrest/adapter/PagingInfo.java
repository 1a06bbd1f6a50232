package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.Paging;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The paging of a table or of the whole configuration: "#pagesize", "#pagesizeparam" and
 * "#pageparam" (or "#offsetparam" for a row offset); a table takes what it does not set from the
 * configuration's.
 */
public class PagingInfo extends Paging
{
    private final Definition d = new Definition();

    public PagingInfo(PagingInfo parent, JsonNode object)
    {
        if (parent != null)
        {
            d.pageSize = parent.d.pageSize;
            d.pageSizeParameter = parent.d.pageSizeParameter;
            d.pageParameter = parent.d.pageParameter;
            d.offset = parent.d.offset;
        }
        Integer size = JsonUtil.getInteger(object, "#pagesize");
        if (size != null)
        {
            d.pageSize = size;
        }
        String p = JsonUtil.getString(object, "#pagesizeparam");
        if (p != null)
        {
            d.pageSizeParameter = p;
        }
        p = JsonUtil.getString(object, "#pageparam");
        if (p != null)
        {
            d.pageParameter = p;
            d.offset = false;
        }
        p = JsonUtil.getString(object, "#offsetparam");
        if (p != null)
        {
            d.pageParameter = p;
            d.offset = true;
        }
    }

    public PagingInfo(Definition definition)
    {
        d.pageSize = definition.pageSize;
        d.pageSizeParameter = definition.pageSizeParameter;
        d.pageParameter = definition.pageParameter;
        d.offset = definition.offset;
    }

    @Override
    public int getPageSize()
    {
        return d.pageSize;
    }

    /**
     * The request parameters of page number page (from 0) of size rows: the page size, and the
     * page's number (from 1) or its first row's offset; null when the table does not page.
     */
    public List<NameValuePair> getPageParameters(int page, int size)
    {
        if (size <= 0 || d.pageParameter == null)
        {
            return null;
        }
        List<NameValuePair> params = new ArrayList<>();
        if (d.pageSizeParameter != null)
        {
            params.add(new BasicNameValuePair(d.pageSizeParameter, Integer.toString(size)));
        }
        params.add(new BasicNameValuePair(d.pageParameter, Integer.toString(d.offset ? page * size : page + 1)));
        return params;
    }

    /**
     * Writes the settings that differ from the configuration's.
     */
    public void writeTo(ObjectNode table, PagingInfo defaults)
    {
        Definition o = defaults == null ? new Definition() : defaults.d;
        if (d.pageSize != o.pageSize)
        {
            table.put("#pagesize", d.pageSize);
        }
        if (d.pageSizeParameter != null && !d.pageSizeParameter.equals(o.pageSizeParameter))
        {
            table.put("#pagesizeparam", d.pageSizeParameter);
        }
        if (d.pageParameter != null && (!d.pageParameter.equals(o.pageParameter) || d.offset != o.offset))
        {
            table.put(d.offset ? "#offsetparam" : "#pageparam", d.pageParameter);
        }
    }

    public void persist(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeAttribute("z", NS, "pagesize", Integer.toString(d.pageSize));
        if (d.pageSizeParameter != null)
        {
            writer.writeAttribute("z", NS, "pagesizeparam", d.pageSizeParameter);
        }
        if (d.pageParameter != null)
        {
            writer.writeAttribute("z", NS, "pageparam", d.pageParameter);
            writer.writeAttribute("z", NS, "pageoffset", Boolean.toString(d.offset));
        }
    }
}
