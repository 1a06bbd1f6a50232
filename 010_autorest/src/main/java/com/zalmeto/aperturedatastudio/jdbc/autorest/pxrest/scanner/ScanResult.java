package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.SampleInfo;

/**
 * A scanned sample: the JSON path to the rows, the node found there and the sample it came from.
 */
public class ScanResult
{
    private final String path;
    private final ScanNode node;
    private final SampleInfo sample;

    public ScanResult(String path, ScanNode node, SampleInfo sample)
    {
        this.path = path;
        this.node = node;
        this.sample = sample;
    }

    public String getPath()
    {
        return path;
    }

    public ScanNode getNode()
    {
        return node;
    }

    /**
     * The node the table's columns are taken from.
     */
    public ScanNode getRoot()
    {
        return node;
    }

    /**
     * The sample's URI and the row path, as a table records where its columns came from.
     */
    public String getSampleDetails()
    {
        return sample.getUri() + (path.isEmpty() ? "" : "#" + path);
    }
}
