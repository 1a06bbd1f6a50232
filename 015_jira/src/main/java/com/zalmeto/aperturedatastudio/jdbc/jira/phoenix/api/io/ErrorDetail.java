package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

/**
 * Locates an error in a flat array of error rows at row * stride + offset.
 */
public class ErrorDetail
{
    static String footprint = "$Revision$";
    private final int stride;
    private final int offset;
    private       String message;
    private       String state;
    
    /**
     * Stays 0 until setErrorCode is called.
     */
    private       int errorCode;

    /**
     * Construct an instance representing a the given row and column indexes.
     * 
     * @param stride -- the number of columns in each error row
     * @param offset -- the index within the error row
     */
    public ErrorDetail( int stride, int offset)
    {

        this.stride = stride;
        this.offset = offset;
    }

    /**
     * Copy constructor for a single row. The index within the error row shifted by <code>i*stride</code>.
     * @param i
     * @param detail
     */
    public ErrorDetail(int i, ErrorDetail detail) {
        this.stride = 0;
        // Ties the copy to one row, e.g. stride 3, offset 1, i 2 gives offset 7. Stride becomes 0,
        // so a further copy keeps offset 7 whatever its i.
        this.offset = detail.stride * i + detail.offset;
        this.message = detail.message;
        this.state = detail.state;
        this.errorCode = detail.errorCode;
    }

    public int getStride() {
        return stride;
    }

    public int getOffset() {
        return offset;
    }

    /** 
     * Record the error message relating to the column of a row.
     * 
     * @param message  message string to be associated with the column.
     */
    public void setMessage(final String message) { this.message=message; }

    public String getMessage() { return this.message; }

    public void setState(final String state) { this.state=state; }
    public String getState() { return this.state; }

    public void setErrorCode(final int errorCode) { this.errorCode=errorCode; }
    public int getErrorCode() { return this.errorCode; }

}
