package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

import java.util.HashMap;
import java.util.Map;

/** The mapped table name of each object, known before relationships are collected. */
public class RelationshipBuildContext {
    final Map<MetaObject, String> tableNames = new HashMap<>();
}
