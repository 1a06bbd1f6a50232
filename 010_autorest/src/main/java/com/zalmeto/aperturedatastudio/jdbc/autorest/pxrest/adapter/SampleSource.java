package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

/**
 * Something whose columns come from sampled REST responses: a table, or the loader that samples.
 */
public interface SampleSource
{
}
