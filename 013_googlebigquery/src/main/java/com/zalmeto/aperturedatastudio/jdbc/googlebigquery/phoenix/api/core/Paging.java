/*
 * Describes how paged response data is requested and walked: the query parameters, response
 * elements and headers that carry page size, row offsets, page numbers or next-page tokens. An
 * instance is built by layering a Settings object over an optional base Paging, and the
 * constructor derives the PagingMode from the merged values. persist writes the non-default values
 * as z-prefixed attributes, and read turns such attributes back into a Settings object, so a saved
 * Paging is restored by passing that Settings to the constructor. Instances are immutable; copy
 * and clone return a field-for-field duplicate.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A set of parameters specifying (and governing the processing of) paged
 * response data.
 *
 */
public class Paging {
    /**
     * Derived in the constructor, never set directly and never persisted.
     */
    private final PagingMode                        mode;
    /**
     * Zero means unset; getMaximumPageSize substitutes 2000 for zero or negative values.
     */
    protected final int                   maximumPageSize;
    /**
     * Zero is treated as unset by persist and toString, which both leave zero values out.
     */
    protected final int                   firstPageNumber;
    protected final int                   firstRowNumber;
    protected final String                        pageSizeParameter;
    protected final String                        rowOffsetParameter;
    protected final String                        pageNumberParameter;
    protected final String                        nextPageParameter;
    protected final String                        pageSizeElement;
    protected final String                        totalRowsElement;
    protected final String                        totalPagesElement;
    protected final String                        nextPageElement;
    protected final String                        hasMoreElement;
    protected final String                        fieldListParameter;
    protected final String                        nextPageRequestHeader;
    protected final String                        nextPageResponseHeader;

    /**
     * Base values are taken first, and each non-null Settings field then overrides its
     * counterpart, so either argument may be null; with both null every field is unset and mode is
     * NONE.
     */
    public Paging(Paging base, Settings settings) {
        PagingMode m = PagingMode.NONE;
        int mps = 0;
        int fpn = 0;
        int frn = 0;
        String psp = null;
        String rop = null;
        String pnp = null;
        String npp = null;
        String pse = null;
        String tre = null;
        String tpe = null;
        String npe = null;
        String hme = null;
        String fln = null;
        String nph = null;
        String nrh = null;
        // Every field, mode included, starts as a copy of base, so the Settings pass below only
        // changes what it overrides.
        if (base != null) {
          m = base.mode;
          mps = base.maximumPageSize;
          fpn = base.firstPageNumber;
          frn = base.firstRowNumber;
          psp = base.pageSizeParameter;
          rop = base.rowOffsetParameter;
          pnp = base.pageNumberParameter;
          npp = base.nextPageParameter;
          pse = base.pageSizeElement;
          tre = base.totalRowsElement;
          tpe = base.totalPagesElement;
          npe = base.nextPageElement;
          hme = base.hasMoreElement;
          fln = base.fieldListParameter;
          nph = base.nextPageRequestHeader;
          nrh = base.nextPageResponseHeader;
        }
        if (settings != null) {
          // Each override is applied on its own, and an empty string is not null, so an empty
          // Settings string still replaces the base value.
          if (settings.maximumPageSize != null) {
            mps = settings.maximumPageSize;
          }
          if (settings.firstPageNumber != null) {
            fpn = settings.firstPageNumber;
          }
          if (settings.firstRowNumber != null) {
            frn = settings.firstRowNumber;
          }
          if (settings.pageSizeParameter != null) {
            psp = settings.pageSizeParameter;
          }
          if (settings.rowOffsetParameter != null) {
            rop = settings.rowOffsetParameter;
          }
          if (settings.pageNumberParameter != null) {
            pnp = settings.pageNumberParameter;
          }
          if (settings.nextPageParameter != null) {
            npp = settings.nextPageParameter;
          }
          if (settings.pageSizeElement != null) {
            pse = settings.pageSizeElement;
          }
          if (settings.totalRowsElement != null) {
            tre = settings.totalRowsElement;
          }
          if (settings.totalPagesElement != null) {
            tpe = settings.totalPagesElement;
          }
          if (settings.nextPageElement != null) {
            npe = settings.nextPageElement;
          }
          if (settings.hasMoreElement != null) {
            hme = settings.hasMoreElement;
          }
          if (settings.fieldListParameter != null) {
            fln = settings.fieldListParameter;
          }
          if (settings.nextPageRequestHeader != null) {
            nph = settings.nextPageRequestHeader;
          }
          if (settings.nextPageResponseHeader != null) {
            nrh = settings.nextPageResponseHeader;
          }
        }
        // Any next-page parameter, element or header selects TOKEN, even over a mode inherited
        // from base.
        if (npp != null || npe != null || nph != null || nrh != null) {
          m = PagingMode.TOKEN;
        }
        // A positive page size with an offset or page-number parameter overrides TOKEN;
        // nextPageElement "next", rowOffsetParameter "start" and maximumPageSize 100 give OFFSET,
        // but the same values with maximumPageSize 0 give TOKEN.
        if (mps > 0) {
          if (rop != null) {
            m = PagingMode.OFFSET;
          } else if (pnp != null) {
            m = PagingMode.PAGE;
          }
        }
        // As a last resort the mode is inferred from placeholders, checked case-insensitively in
        // this order; a pageSizeParameter of "size={page}" alone yields PAGE, while one holding
        // both {NEXT} and {PAGE} yields TOKEN.
        if (m == PagingMode.NONE) {
          if (anyContains("{NEXT}", psp, npp)) {
            m = PagingMode.TOKEN;
          } else if (anyContains("{OFFSET}", psp, rop)) {
            m = PagingMode.OFFSET;
          } else if (anyContains("{PAGE}", psp, pnp)) {
            m = PagingMode.PAGE;
          }
        }
        // The fields are final, so the merged values are worked out in locals and assigned once
        // here.
        mode = m;
        maximumPageSize = mps;
        firstPageNumber = fpn;
        firstRowNumber = frn;
        pageSizeParameter = psp;
        rowOffsetParameter = rop;
        pageNumberParameter = pnp;
        nextPageParameter = npp;
        pageSizeElement = pse;
        totalRowsElement = tre;
        totalPagesElement = tpe;
        nextPageElement = npe;
        hasMoreElement = hme;
        fieldListParameter = fln;
        nextPageRequestHeader = nph;
        nextPageResponseHeader = nrh;
    }

    /**
     * Used by copy; all fields are final ints, an enum and Strings, so the duplicate shares the
     * same String instances.
     */
    private Paging(Paging pg) {
        mode = pg.mode;
        maximumPageSize = pg.maximumPageSize;
        firstPageNumber = pg.firstPageNumber;
        firstRowNumber = pg.firstRowNumber;
        pageSizeParameter = pg.pageSizeParameter;
        rowOffsetParameter = pg.rowOffsetParameter;
        pageNumberParameter = pg.pageNumberParameter;
        nextPageParameter = pg.nextPageParameter;
        pageSizeElement = pg.pageSizeElement;
        totalRowsElement = pg.totalRowsElement;
        totalPagesElement = pg.totalPagesElement;
        nextPageElement = pg.nextPageElement;
        hasMoreElement = pg.hasMoreElement;
        fieldListParameter = pg.fieldListParameter;
        nextPageRequestHeader = pg.nextPageRequestHeader;
        nextPageResponseHeader = pg.nextPageResponseHeader;
    }

    /**
     * Upper-cases each non-null value before searching, so test must be given in upper case; null
     * entries are skipped and an empty list gives false.
     */
    static boolean anyContains(String test, String... values) {
        for (final String s : values) {
            if ((s != null) && (s.toUpperCase().contains(test))) {
                return true;
            }
        }
        return false;
    }

    public PagingMode getMode() {
        return mode;
    }

    public int getMaximumPageSize() {
        // The 2000 fallback is applied only here; persist and toString see the stored value.
        return (maximumPageSize <= 0) ? 2000 : maximumPageSize;
    }

    public int getFirstPageNumber() {
        return (firstPageNumber);
    }

    public int getFirstRowNumber() {
        return (firstRowNumber);
    }

    public String getPageSizeParameter() {
        return pageSizeParameter;
    }

    public String getRowOffsetParameter() {
        return rowOffsetParameter;
    }

    public String getPageNumberParameter() {
        return pageNumberParameter;
    }

    public String getNextPageParameter() {
        return nextPageParameter;
    }

    public String getPageSizeElement() {
        return pageSizeElement;
    }

    public String getTotalRowsElement() {
        return totalRowsElement;
    }

    public String getTotalPagesElement() {
        return totalPagesElement;
    }

    public String getNextPageElement() {
        return nextPageElement;
    }

    public String getHasMoreElement() {
        return hasMoreElement;
    }

    public String getFieldListParameter() {
        return fieldListParameter;
    }

    public String getNextPageRequestHeader() {
        return nextPageRequestHeader;
    }

    public String getNextPageResponseHeader() {
        return nextPageResponseHeader;
    }

    /**
     * Writes attributes only, so the caller must already have started the element they belong to.
     * Nothing is written for NONE, and the mode itself is never written because the constructor
     * derives it again from the other values.
     */
    public void persist(XMLStreamWriter stream) throws XMLStreamException {
        if (mode == null || mode == PagingMode.NONE) {
            return;
        }
        if (maximumPageSize != 0) {
            writeIntAttribute(stream, "maximumPageSize",     maximumPageSize);
        }
        if (firstPageNumber != 0) {
            writeIntAttribute(stream, "firstPageNumber",     firstPageNumber);
        }
        if (firstRowNumber != 0) {
            writeIntAttribute(stream, "firstRowNumber",      firstRowNumber);
        }
        if (pageSizeParameter != null) {
            writeAttribute(stream, "pageSizeParameter",      pageSizeParameter);
        }
        if (rowOffsetParameter != null) {
            writeAttribute(stream, "rowOffsetParameter",     rowOffsetParameter);
        }
        if (pageNumberParameter != null) {
            writeAttribute(stream, "pageNumberParameter",    pageNumberParameter);
        }
        if (nextPageParameter != null) {
            writeAttribute(stream, "nextPageParameter",      nextPageParameter);
        }
        if (pageSizeElement != null) {
            writeAttribute(stream, "pageSizeElement",        pageSizeElement);
        }
        if (totalRowsElement != null) {
            writeAttribute(stream, "totalRowsElement",       totalRowsElement);
        }
        if (totalPagesElement != null) {
            writeAttribute(stream, "totalPagesElement",      totalPagesElement);
        }
        if (nextPageElement != null) {
            writeAttribute(stream, "nextPageElement",        nextPageElement);
        }
        if (hasMoreElement != null) {
            writeAttribute(stream, "hasMoreElement",         hasMoreElement);
        }
        if (fieldListParameter != null) {
            writeAttribute(stream, "fieldListParameter",     fieldListParameter);
        }
        if (nextPageRequestHeader != null) {
            writeAttribute(stream, "nextPageRequestHeader",  nextPageRequestHeader);
        }
        if (nextPageResponseHeader != null) {
            writeAttribute(stream, "nextPageResponseHeader", nextPageResponseHeader);
        }
    }

    /**
     * Absent or empty attributes become null, so when the result is passed to the constructor they
     * leave the base values in place; a non-numeric integer attribute makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static Settings read(XMLStreamReader stream) {
        final Settings p = new Settings();
        p.maximumPageSize = readInt(stream,    "maximumPageSize");
        p.firstPageNumber = readInt(stream,    "firstPageNumber");
        p.firstRowNumber = readInt(stream,     "firstRowNumber");
        p.pageSizeParameter = readString(stream,      "pageSizeParameter");
        p.rowOffsetParameter = readString(stream,     "rowOffsetParameter");
        p.pageNumberParameter = readString(stream,    "pageNumberParameter");
        p.nextPageParameter = readString(stream,      "nextPageParameter");
        p.pageSizeElement = readString(stream,        "pageSizeElement");
        p.totalRowsElement = readString(stream,       "totalRowsElement");
        p.totalPagesElement = readString(stream,      "totalPagesElement");
        p.nextPageElement = readString(stream,        "nextPageElement");
        p.hasMoreElement = readString(stream,         "hasMoreElement");
        p.fieldListParameter = readString(stream,     "fieldListParameter");
        p.nextPageRequestHeader = readString(stream,  "nextPageRequestHeader");
        p.nextPageResponseHeader = readString(stream, "nextPageResponseHeader");
        return (p);
    }

    private static void writeIntAttribute(XMLStreamWriter writer, String name, int value) throws XMLStreamException {
        if (value != 0) {
            // Uses the fixed z prefix and namespace that readInt and readString look up, so both
            // sides must keep the same namespace.
            writer.writeAttribute("z", "http://datadirect.com/cloud/native/zephyr", name, Integer.toString(value));
        }
    }

    private static void writeAttribute(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
        // Empty strings are skipped as well as nulls, matching readString, which maps empty to
        // null.
        if (!StringUtils.isEmpty(value)) {
            writer.writeAttribute("z", "http://datadirect.com/cloud/native/zephyr", name, value);
        }
    }

    private static Integer readInt(XMLStreamReader reader, String name) {
        // An attribute without this namespace, or in another namespace, is not found and reads as
        // null.
        final String s = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", name);
        return (StringUtils.isEmpty(s) ? null : Integer.valueOf(Integer.parseInt(s)));
    }

    private static String readString(XMLStreamReader reader, String name) {
        final String s = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", name);
        return (StringUtils.isEmpty(s) ? null : s);
    }

    /**
     * Returns a distinct instance equal to this one in every field.
     */
    public Paging copy() {
        return (new Paging(this));
    }

    @Override
    public String toString() {
        // Produces bracketed pairs such as
        // [mode=OFFSET][maximumPageSize=100][rowOffsetParameter=start], leaving out zero and null
        // fields.
        final StringBuilder builder = new StringBuilder();
        if (mode != null) {
            builder.append("[mode=").append(mode.toString()).append(']');
        }
        if (maximumPageSize != 0) {
            builder.append("[maximumPageSize=").append(maximumPageSize).append(']');
        }
        if (firstPageNumber != 0) {
            builder.append("[firstPageNumber=").append(firstPageNumber).append(']');
        }
        if (firstRowNumber != 0) {
            builder.append("[firstRowNumber=").append(firstRowNumber).append(']');
        }
        if (pageSizeParameter != null) {
            builder.append("[pageSizeParameter=").append(pageSizeParameter).append(']');
        }
        if (rowOffsetParameter != null) {
            builder.append("[rowOffsetParameter=").append(rowOffsetParameter).append(']');
        }
        if (pageNumberParameter != null) {
            builder.append("[pageNumberParameter=").append(pageNumberParameter).append(']');
        }
        if (nextPageParameter != null) {
            builder.append("[nextPageParameter=").append(nextPageParameter).append(']');
        }
        if (pageSizeElement != null) {
            builder.append("[pageSizeElement=").append(pageSizeElement).append(']');
        }
        if (totalRowsElement != null) {
            builder.append("[totalRowsElement=").append(totalRowsElement).append(']');
        }
        if (totalPagesElement != null) {
            builder.append("[totalPagesElement=").append(totalPagesElement).append(']');
        }
        if (nextPageElement != null) {
            builder.append("[nextPageElement=").append(nextPageElement).append(']');
        }
        if (hasMoreElement != null) {
            builder.append("[hasMoreElement=").append(hasMoreElement).append(']');
        }
        if (fieldListParameter != null) {
            builder.append("[fieldListParameter=").append(fieldListParameter).append(']');
        }
        if (nextPageRequestHeader != null) {
            builder.append("[nextPageRequestHeader=").append(nextPageRequestHeader).append(']');
        }
        if (nextPageResponseHeader != null) {
            builder.append("[nextPageResponseHeader=").append(nextPageResponseHeader).append(']');
        }
        return (builder.length() == 0 ? "[no paging]" : builder.toString());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return (copy());
    }

    /**
     * Overrides for the constructor, in which null means keep the base value; read fills one from
     * XML attributes.
     */
    public static class Settings {
        public Integer    maximumPageSize;
        public Integer    firstPageNumber;
        public Integer    firstRowNumber;
        public String     pageSizeParameter;
        public String     rowOffsetParameter;
        public String     pageNumberParameter;
        public String     nextPageParameter;
        public String     pageSizeElement;
        public String     totalRowsElement;
        public String     totalPagesElement;
        public String     nextPageElement;
        public String     hasMoreElement;
        public String     fieldListParameter;
        public String     nextPageRequestHeader;
        public String     nextPageResponseHeader;

        /**
         * Checks only the String fields, so a Settings that holds only maximumPageSize,
         * firstPageNumber or firstRowNumber still reports empty.
         */
        public boolean isEmpty() {
            return (pageSizeParameter == null) && (rowOffsetParameter == null) && (pageNumberParameter == null) && (nextPageParameter == null) &&
                   (pageSizeElement == null) && (totalRowsElement == null) && (totalPagesElement == null) && (nextPageElement == null) &&
                   (hasMoreElement == null) && (fieldListParameter == null) && (nextPageRequestHeader == null) && (nextPageResponseHeader == null);
        }
    }
}
