package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
