/*
 * Declares a system-scoped configuration, grouped under the Asac category, of five optional
 * boolean options whose labels and descriptions are keys resolved through content/Language.
 */
package as.asac.modules.ckeditor.config;

import aQute.bnd.annotation.metatype.Meta;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

@ExtendedObjectClassDefinition(
  category = "Asac",
  scope = ExtendedObjectClassDefinition.Scope.SYSTEM
)
@Meta.OCD(
  id = "as.asac.modules.ckeditor.config.CKEditorCustomConfiguration",
  localization = "content/Language",
  name = "configuration.name.CKEditorCustom"
)
public interface CKEditorCustomConfiguration {

  /**
   * Holds the same value as the OCD id, so a lookup by this PID reaches this definition.
   */
  public static final String PID =
    "as.asac.modules.ckeditor.config.CKEditorCustomConfiguration";

  /**
   * Because each option is not required and defaults to "true", any option left unset reads as
   * true.
   */
  @Meta.AD(
    required = false,
    deflt = "true",
    type = Meta.Type.Boolean,
    name = "configuration.ckeditor.removeH1.name",
    description = "configuration.ckeditor.removeH1.desc"
  )
  public boolean removeH1();

  @Meta.AD(
    required = false,
    deflt = "true",
    type = Meta.Type.Boolean,
    name = "configuration.ckeditor.removeH2.name",
    description = "configuration.ckeditor.removeH2.desc"
  )
  public boolean removeH2();

  @Meta.AD(
    required = false,
    deflt = "true",
    type = Meta.Type.Boolean,
    name = "configuration.ckeditor.removeItalicBtn.name",
    description = "configuration.ckeditor.removeItalicBtn.desc"
  )
  public boolean removeItalicBtn();

  @Meta.AD(
    required = false,
    deflt = "true",
    type = Meta.Type.Boolean,
    name = "configuration.ckeditor.removeUnderlineBtn.name",
    description = "configuration.ckeditor.removeUnderlineBtn.desc"
  )
  public boolean removeUnderlineBtn();

  @Meta.AD(
    required = false,
    deflt = "true",
    type = Meta.Type.Boolean,
    name = "configuration.ckeditor.removeStrikethroughBtn.name",
    description = "configuration.ckeditor.removeStrikethroughBtn.desc"
  )
  public boolean removeStrikethroughBtn();
}
