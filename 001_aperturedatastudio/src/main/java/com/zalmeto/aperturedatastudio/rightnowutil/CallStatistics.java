package com.zalmeto.aperturedatastudio.rightnowutil;

/**
 * The statistics a web service client keeps of its calls.
 */
public class CallStatistics {
}
