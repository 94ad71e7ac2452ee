/*
 * Checks the contributor with every flag at its default, which removes both headings and all three
 * buttons. It then saves removeH2 and removeUnderlineBtn as false: h2 must stay, Underline must
 * not be added, and buttons already listed keep their place.
 */
package as.asac.modules.ckeditor;

import static org.junit.Assert.assertEquals;

import as.asac.modules.ckeditor.config.CKEditorCustomConfiguration;

import com.liferay.portal.kernel.json.JSONObject;

import java.util.Map;

import org.junit.Test;

import portal.Portal;

public class CKEditorCustomConfigContributorTest {

  @Test
  public void savedFlagsChooseWhatIsRemoved() throws Exception {
    Portal portal = new Portal();
    portal.deploy();

    JSONObject config = portal.editorConfig("ckeditor", Map.of());
    assertEquals("p;h3;h4;h5;h6;pre;address;div", config.getString("format_tags", null));
    assertEquals("Italic,Underline,Strike", config.getString("removeButtons", null));

    portal.saveConfiguration(
      CKEditorCustomConfiguration.PID,
      Map.of("removeH2", false, "removeUnderlineBtn", false));
    config = portal.editorConfig(
      "ckeditor", Map.of("format_tags", "p;h1;h2;pre", "removeButtons", "Anchor,Italic"));
    assertEquals("p;h2;pre", config.getString("format_tags", null));
    assertEquals("Anchor,Italic,Strike", config.getString("removeButtons", null));
  }
}
