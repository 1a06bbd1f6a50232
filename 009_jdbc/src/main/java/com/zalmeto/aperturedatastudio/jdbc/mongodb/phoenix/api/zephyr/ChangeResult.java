/*
 * Carries one flag telling whether a write operation reported a change.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Shareable;

public class ChangeResult implements Shareable
{
    public boolean changed = false;
}
