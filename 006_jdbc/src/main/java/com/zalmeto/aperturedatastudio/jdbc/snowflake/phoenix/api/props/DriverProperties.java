/*
 * Owns one ConfigTemplate per instance and passes every property operation to it. The field
 * initializer builds the template from the static base template plus the CloudLocal bundle, and
 * the constructor then adds the caller's bundles. The remaining methods create, coalesce, look up
 * and describe properties through that template, and they rethrow any PropertyError as an error
 * built by PhoenixErrorFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriverPropertyInfos;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

import java.util.Map;
import java.util.ResourceBundle;

public class DriverProperties
implements PropertyKeys
{
/**
 * This class never fills in the base template itself; each instance only builds its own template
 * from it.
 */
private static final ConfigTemplate baseTemplate = new ConfigTemplate();
/**
 * Field initializers run before the constructor body, so the CloudLocal bundle is added before any
 * bundle passed to the constructor.
 */
private final ConfigTemplate template = copyBaseConfigTemplate();

// bundles are added from the last to the first, null entries are skipped
protected DriverProperties(String ... templates) {
for (int i = templates.length - 1; i >= 0; i--) {
if (templates[i] != null) {
this.template.addBundle(ResourceBundle.getBundle(templates[i]));
}
}
}

public static ConfigTemplate copyBaseConfigTemplate()
{
// ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be found, and
// that exception ends construction of the instance.
ResourceBundle bundle = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.CloudLocal");
ConfigTemplate temp = new ConfigTemplate(baseTemplate);
if (bundle != null)
{
temp.addBundle(bundle);
}
return temp;
}

public void loadDriverPropertyInformation(BaseDriverPropertyInfos base)
{
this.template.loadDriverPropertyInformation(base);
}

public ConfigTemplate getTemplate()
{
return this.template;
}

public Map<String, String[]> getTabs()
{
// Always returns null, so callers must handle a null map.
return null;
}

public ConnectionOptions createProperties(AbstractDriver driver, String url)
{
try
{
// No extra option map is passed, so the options come from the template and the URL alone.
return this.template.createOptions((FactoryAPI) driver, url, (Map) null);
} catch (PropertyError e) {
throw PhoenixErrorFactory.createErrorFromPropertyError(e);
}
}

public boolean contains(String key) {
// True only when the template defines a property with this name.
return this.template.findByName(key) != null;
}

/**
 * The class declares no methods, so it compiles only because every PropsNormalizer method has a
 * default body, and it inherits all of those defaults.
 */
public static class NoOpNormalizer implements PropsNormalizer
{
public static final NoOpNormalizer instance = new NoOpNormalizer();
}

public ConnectionOptions coalesceConfigOptions(AbstractDriver driver, String url, ConnectionOptions props) {
try {
// Merges the options already supplied with the template for this URL; a PropertyError becomes an
// error built by PhoenixErrorFactory.
return this.template.coalesceOptions(driver, url, props);
} catch (PropertyError e) {
throw PhoenixErrorFactory.createErrorFromPropertyError(e);
}
}
}
