package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

/**
 * A service profile a configuration names with "#profile"; the loader creates it by class.
 */
public abstract class ProfileBase
{
}
