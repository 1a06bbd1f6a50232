package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Helpers of the metadata layer.
 */
public final class CoreUtils
{
    public static final ObjectMapper JSON_MAPPER = StringUtils.MAPPER;

    private CoreUtils()
    {
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
