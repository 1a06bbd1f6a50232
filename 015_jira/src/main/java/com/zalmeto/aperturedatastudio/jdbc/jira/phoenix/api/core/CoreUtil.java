package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Helpers of the metadata writers. */
public final class CoreUtil
{
    public static final ObjectMapper MAPPER = StringUtils.MAPPER;

    private CoreUtil()
    {
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
