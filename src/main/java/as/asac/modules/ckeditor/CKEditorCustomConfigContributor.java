/*
 * Rewrites the CKEditor config JSON handed to each contributor registered for
 * editor.name=ckeditor. It drops h1 and h2 from format_tags and adds Italic, Underline and Strike
 * to removeButtons, each according to a flag of the current configuration. The configuration
 * object is rebuilt from the component properties on activation and on every modification, so a
 * saved change applies to the next editor config built.
 */
package as.asac.modules.ckeditor;

import aQute.bnd.annotation.metatype.Configurable;

import as.asac.modules.ckeditor.config.CKEditorCustomConfiguration;

import com.liferay.portal.kernel.editor.configuration.BaseEditorConfigContributor;
import com.liferay.portal.kernel.editor.configuration.EditorConfigContributor;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.portlet.RequestBackedPortletURLFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.StringUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

/**
 * Applies CKEditorCustomConfiguration to every CKEditor: removes the headings and buttons whose
 * flags are set.
 */
@Component(
  configurationPid = CKEditorCustomConfiguration.PID,
  property = "editor.name=ckeditor",
  service = EditorConfigContributor.class
)
public class CKEditorCustomConfigContributor extends BaseEditorConfigContributor {

  @Override
  public void populateConfigJSONObject(
    JSONObject jsonObject,
    Map<String, Object> inputEditorTaglibAttributes,
    ThemeDisplay themeDisplay,
    RequestBackedPortletURLFactory requestBackedPortletURLFactory
  ) {
    // When format_tags is absent, CKEditor's full list stands in, so removing a heading always
    // leaves an explicit list. With both flags on, the default becomes
    // p;h3;h4;h5;h6;pre;address;div.
    Set<String> formatTags = _toSet(
      jsonObject.getString("format_tags", _FORMAT_TAGS_DEFAULT), ';'
    );

    if (_configuration.removeH1()) {
      formatTags.remove("h1");
    }

    if (_configuration.removeH2()) {
      formatTags.remove("h2");
    }

    jsonObject.put("format_tags", StringUtil.merge(formatTags, ";"));

    // Buttons already listed keep their place in front, and the set stops a flagged button from
    // appearing twice. For example, Anchor,Italic plus all three flags gives
    // Anchor,Italic,Underline,Strike.
    Set<String> removeButtons = _toSet(
      jsonObject.getString("removeButtons", ""), ','
    );

    if (_configuration.removeItalicBtn()) {
      removeButtons.add("Italic");
    }

    if (_configuration.removeUnderlineBtn()) {
      removeButtons.add("Underline");
    }

    if (_configuration.removeStrikethroughBtn()) {
      removeButtons.add("Strike");
    }

    jsonObject.put("removeButtons", StringUtil.merge(removeButtons, ","));
  }

  /**
   * Runs on activation and again after each configuration save. Writing to the volatile field lets
   * editor calls on other threads see the new object.
   */
  @Activate
  @Modified
  protected void activate(Map<String, Object> properties) {
    _configuration = Configurable.createConfigurable(
      CKEditorCustomConfiguration.class,
      properties
    );
  }

  /**
   * LinkedHashSet keeps the listed order while dropping duplicate entries.
   */
  private static Set<String> _toSet(String list, char delimiter) {
    return new LinkedHashSet<>(Arrays.asList(StringUtil.split(list, delimiter)));
  }

  /**
   * CKEditor's own paragraph formats, used where the config sets none.
   */
  private static final String _FORMAT_TAGS_DEFAULT =
    "p;h1;h2;h3;h4;h5;h6;pre;address;div";

  private volatile CKEditorCustomConfiguration _configuration;
}
