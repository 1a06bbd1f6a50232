package com.zalmeto.aperturedatastudio.jdbc.greenplum.util;

import java.util.ArrayList;

/**
 * A list of untyped entries, such as the parameter rows of a batch.
 */
public class ObjectList extends ArrayList<Object> {
}
