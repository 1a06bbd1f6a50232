/*
 * Keeps the Config connection option in step with its RESTConfigFile alias and refuses Config when
 * the driver runs in restricted mode. normalize copies a non-empty RESTConfigFile URI into Config,
 * and validate checks the Config value; the single shared INSTANCE holds no state of its own.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.autorest.DriverProperties;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyInfo;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyValidator;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyException;

import java.net.URI;

public class ConfigOptionValidator implements PropertyValidator
{
  public static final ConfigOptionValidator INSTANCE = new ConfigOptionValidator();

  private ConfigOptionValidator()
  {
  }

  @Override
  public void normalize(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
  {
    // Either option name triggers the copy, so Config ends up with RESTConfigFile's value
    // whichever of the two is being processed; an absent or empty RESTConfigFile leaves Config
    // unchanged.
    if(pi.getName().equals("Config") || pi.getName().equals("RESTConfigFile"))
    {
      URI u = co.getURI("RESTConfigFile");
      if(u != null && !CoreUtils.isEmpty(u.toString()))
      {
        try
        {
          co.setValue("Config", u);
        }
        catch (PropertyException pe)
        {
          // PropertyException is checked and this method declares no exceptions, so it has to be
          // wrapped in a driver exception.
          throw DriverExceptions.wrap(pe);
        }
      }
    }
  }

  @Override
  public void validate(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
  {
    // In restricted mode any non-null Config URI fails with error 10801, including one that
    // normalize copied over from RESTConfigFile.
    if(DriverProperties.isRestricted()  && co.getURI("Config") != null)
      throw DriverExceptions.create(10801, new Object[] { "config" });
  }
}
