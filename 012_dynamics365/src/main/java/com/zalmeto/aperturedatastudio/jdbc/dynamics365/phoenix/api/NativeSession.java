package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;

/** A session as native metadata sees it: the configuration it was opened with. */
public interface NativeSession
{
    PropertyBag getConfigOptions();
}
