/*
 * Checks that System Settings show a single line: the Asac category in section platform with icon
 * home, listing the CKEditor configuration and its five field labels.
 */
package as.asac.modules.configuration;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import portal.Portal;

public class AsacConfigurationCategoryTest {

  @Test
  public void systemSettingsListCKEditorSettingsUnderAsac() throws Exception {
    Portal portal = new Portal();
    portal.deploy();

    assertEquals(
      List.of(
        "platform > Asac (home): CKEditor Custom Settings [Remove Heading 1, " +
        "Remove Heading 2, Remove Italic Button, Remove Underline Button, " +
        "Remove Strikethrough Button]"),
      portal.systemSettings());
  }
}
