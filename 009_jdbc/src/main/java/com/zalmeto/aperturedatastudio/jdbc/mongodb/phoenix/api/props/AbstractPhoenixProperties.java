/*
 * Builds the property template that each driver variant uses, then serves lookups, driver property
 * info, connection strings and option creation from it. The constructor copies one shared static
 * base template. Before the copy is made, copyBaseSessionTemplate reloads that base template from
 * a fixed bundle. The constructor then loads the subclass's named bundle over the copy, so the
 * variant's entries are applied last. Subclasses supply getAuthenticationModel. A
 * PropertyTypeException from the template is rethrown through ExceptionFactory, and the nested
 * normalizer keeps the "_userhash" option in step with the options' user hash.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriverPropertyInfos;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTemplate;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

import java.util.Map;
import java.util.ResourceBundle;

public abstract class AbstractPhoenixProperties implements ConnectionPropertyKeys {
  /**
   * All instances share this template, and every copyBaseSessionTemplate call loads the bundle
   * into it again before copying it.
   */
  private static final PropertyTemplate baseTemplate;
  private final PropertyTemplate template;

  protected AbstractPhoenixProperties(String bundleName) {
    this.template = copyBaseSessionTemplate();
    this.template.loadBundle(ResourceBundle.getBundle(bundleName));
  }

  public abstract Authenticator getAuthenticationModel(String name);

  public static PropertyTemplate copyBaseSessionTemplate() {
    ResourceBundle bundle = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.CloudLocal");
    // The shared base template is refreshed from the bundle before a copy is layered on top of it.
    if (bundle != null) {
      baseTemplate.loadBundle(bundle);
    }

    PropertyTemplate copy = new PropertyTemplate(baseTemplate);
    if (bundle != null) {
      copy.loadBundle(bundle);
    }

    return copy;
  }

  public void loadDriverPropertyInformation(BaseDriverPropertyInfos infos) {
    this.template.loadDriverPropertyInformation(infos);
  }

  public String buildConnectionString(BaseConnectionProperties properties, boolean flag) {
    return this.template.buildConnectionString(properties, flag);
  }

  public PropertyTemplate getTemplate() {
    return this.template;
  }

  public ConnectionOptions createProperties(DriverApiBase factory, String name) {
    try {
      // The cast requires the factory to also be a FactoryAPI at run time, or a ClassCastException
      // is thrown; no map is passed to the template.
      return this.template.createProperties((FactoryAPI)factory, name, (Map)null);
    } catch (PropertyTypeException ex) {
      throw ExceptionFactory.propertyTypeException(ex);
    }
  }

  public boolean contains(String name) {
    return this.template.findProperty(name) != null;
  }

  static {
    // Runs when the class loads, before any constructor or static call, so baseTemplate is set by
    // the time copyBaseSessionTemplate first reads it.
    baseTemplate = new PropertyTemplate();
  }

  public static class UserHashNormalizer implements PropertyNormalizer {
    public static final UserHashNormalizer INSTANCE = new UserHashNormalizer();

    @Override
    public void normalize(FactoryAPI api, PropertyContext descriptor, ConnectionOptions properties) {
      String userHash = properties.getUserHash();

      try {
        // A null or empty hash removes the key, so a value set by an earlier pass does not remain
        // after the hash is cleared.
        if (!StringUtil.isNullOrEmpty(userHash)) {
          properties.setString("_userhash", userHash);
        } else {
          properties.remove("_userhash");
        }

      } catch (PropertyTypeException ex) {
        throw ExceptionFactory.propertyTypeException(ex);
      }
    }
  }
}
