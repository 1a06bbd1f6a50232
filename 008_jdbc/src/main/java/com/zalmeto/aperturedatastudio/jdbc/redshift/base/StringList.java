package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.util.ArrayList;

public class StringList extends ArrayList<String>
{
    public void append(String value)
    {
        add(value);
    }
}
