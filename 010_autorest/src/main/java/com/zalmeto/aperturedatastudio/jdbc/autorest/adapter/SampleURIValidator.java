/*
 * Keeps the Sample option in step with its RESTSamplePath alias and checks that a Sample value is
 * allowed and parses. normalize copies a non-empty RESTSamplePath into Sample. validate rejects
 * any non-empty Sample in restricted mode; otherwise it builds a SampleInfo from the value and
 * turns a URISyntaxException into error 9503 naming the Sample option.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.autorest.DriverProperties;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyInfo;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyValidator;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.SampleInfo;

import java.net.URISyntaxException;

public class SampleURIValidator implements PropertyValidator
{
  public static final SampleURIValidator INSTANCE = new SampleURIValidator();

  @Override
  public void normalize(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
  {
    // Either option name triggers the copy; an empty RESTSamplePath leaves Sample as it was.
    if(pi.getName().equals("Sample") || pi.getName().equals("RESTSamplePath"))
    {
      String s = co.getString("RESTSamplePath");
      if(!CoreUtils.isEmpty(s))
      {
        try
        {
          co.setValue("Sample", s);
        }
        catch (PropertyException pe)
        {
          throw DriverExceptions.wrap(pe);
        }
      }
    }
  }

  @Override
  public void validate(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
  {
    String s = co.getString("Sample");
    // The restriction is checked first, so in restricted mode a non-empty Sample fails with 10801
    // before its syntax is ever tested.
    if(DriverProperties.isRestricted() && !CoreUtils.isEmpty(s))
      throw DriverExceptions.create(10801, new Object[] { "sample" });

    try
    {
      // The SampleInfo is built only to check that s parses; the object is discarded right away.
      new SampleInfo(null, s);
    }
    catch(URISyntaxException use)
    {
      throw DriverExceptions.create((ErrorContext)null, use, 9503, new Object[] { "Sample" });
    }
  }
}
