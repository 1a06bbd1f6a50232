package com.zalmeto.aperturedatastudio.jdbc.jira.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.JiraDriver;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JiraConfigTemplateTest
{
    private static PropertySet options(Map<String, String> values) throws PropertyException
    {
        return JiraConfigTemplate.instance.getTemplate().createOptions(null, values);
    }

    @Test
    void defaultsAliasesAndChoicesApply() throws Exception
    {
        PropertySet p = options(Map.of("idc", "lower", "CustomSuffix", "Include"));
        assertEquals("Lower", p.getString("IdentifierCase"));
        assertEquals("12", p.getString("ArrayNormalizationThreshold"));
        // CustomSuffix is forced to its default by its handler
        assertEquals("Strip", p.getString("CustomSuffix"));
    }

    /** BinarySizeDefaults: a factor outside (0, 100] falls back to the default, the suffix is 'x'. */
    @Test
    void binarySizeFactorsAreNormalized() throws Exception
    {
        PropertySet p = options(Map.of("DefaultBinarySize", "2.5X", "DefaultVarcharSize", "250"));
        assertEquals("2.5x", p.getString("DefaultBinarySize"));
        assertEquals("1.5x", p.getString("DefaultVarcharSize"));
    }

    @Test
    void valuesOutsideTheTemplateAreRejected(@TempDir Path map)
    {
        assertThrows(PropertyException.class, () -> options(Map.of("FlattenArrayBase", "2")));
        assertThrows(PropertyException.class, () -> options(Map.of("DeletedRowsBehavior", "Keep")));
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(JiraDriver.PREFIX + "SchemaDepth=101;SchemaMap=" + map));
        assertTrue(e.getMessage().contains("SchemaDepth"), e.getMessage());
    }
}
