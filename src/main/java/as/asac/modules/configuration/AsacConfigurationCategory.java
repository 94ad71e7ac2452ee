/*
 * Registers the Asac configuration category, with the home icon, in the platform section;
 * configurations whose category is Asac are listed under it.
 */
package as.asac.modules.configuration;

import com.liferay.configuration.admin.category.ConfigurationCategory;

import org.osgi.service.component.annotations.Component;

@Component(service = ConfigurationCategory.class)
public class AsacConfigurationCategory implements ConfigurationCategory {

  @Override
  public String getCategoryIcon() {
    return _CATEGORY_ICON;
  }

  @Override
  public String getCategoryKey() {
    return _CATEGORY_KEY;
  }

  @Override
  public String getCategorySection() {
    return _CATEGORY_SECTION;
  }

  private static final String _CATEGORY_ICON = "home";

  /**
   * Must equal the category attribute of every configuration meant to appear here, as in the
   * CKEditor configuration.
   */
  private static final String _CATEGORY_KEY = "Asac";

  private static final String _CATEGORY_SECTION = "platform";
}
