/*
 * Three field requirement levels, each with a lowercase label, and a lookup from label back to
 * level.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

public enum FieldRequirement
{
    NONE("none"),
    MANDATORY("mandatory"),
    OPTIONAL("optional");

    private String label;

    FieldRequirement(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * The match is exact and case-sensitive, so "Mandatory", an unknown label or null all yield
     * NONE.
     */
    public static FieldRequirement fromString(String label)
    {
        if (label != null)
        {
            for (FieldRequirement req : FieldRequirement.values())
            {
                if (label.equals(req.label))
                {
                    return req;
                }
            }
        }

        return FieldRequirement.NONE;
    }
};
