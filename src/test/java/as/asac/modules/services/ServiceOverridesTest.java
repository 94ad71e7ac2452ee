/*
 * Exercises the module's overrides of the page, article and page-update services on a fresh Portal
 * for each test, with branch.permissions.articles on. Setup deploys first, so the services the
 * helpers fetch afterwards are the wrapped ones, and then stores roles, pages and grants straight
 * into the in-memory tables. The tests check which roles gain rights on new pages and articles,
 * how descriptionExtra request parameters are merged, and when the theme's default template
 * replaces the one given. Within a test, _request and _serviceContext carry their state across
 * calls.
 */
package as.asac.modules.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleService;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.LayoutService;
import com.liferay.portal.kernel.service.ResourcePermissionLocalService;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import portal.Beans;
import portal.Portal;

/**
 * Site 20 has the page /home (plid 101) with the child page /home/news (plid 102). Role 51 is a
 * branch site role and role 53 a site role of no subtype, both with UPDATE on /home; role 52 is a
 * branch organization role with UPDATE_LAYOUT_CONTENT on /home/news, and VIEW on the first new
 * page and article (id 1), as default permissions give it.
 */
public class ServiceOverridesTest {

  @Before
  public void setUp() throws Exception {
    // Setup turns the property on, and two tests later switch it off to show that copying stops.
    _portal.props.setProperty("branch.permissions.articles", "true");
    _portal.deploy();
    _addRole(51, 2, "branch");
    _addRole(52, 3, "branch");
    // Role 53 has the same UPDATE on /home as role 51 but no branch subtype, so the tests use it
    // to show that the grant alone does not qualify a role.
    _addRole(53, 2, null);
    _addLayout(101, 1, 0, "layout-template-id=1_column");
    _addLayout(102, 2, 1, "");
    _grant(Layout.class, 101, 51, ActionKeys.UPDATE);
    _grant(Layout.class, 101, 53, ActionKeys.UPDATE);
    _grant(Layout.class, 102, 52, ActionKeys.UPDATE_LAYOUT_CONTENT);
    // These VIEW grants target id 1, the first new page and article. The tests check that VIEW is
    // still held next to the copied actions, so copying adds to the role's rights rather than
    // replacing them.
    _grant(Layout.class, 1, 52, ActionKeys.VIEW);
    _grant(JournalArticle.class, 1, 52, ActionKeys.VIEW);
    _serviceContext.setCompanyId(1);
    _serviceContext.setUserId(9);
    // The request is attached now and filled later: article tests add a ThemeDisplay, and
    // description tests add parameters.
    _serviceContext.setRequest(_request);
  }

  @After
  public void tearDown() throws Exception {
    _portal.undeploy();
  }

  @Test
  public void newArticleGivesBranchRolesOfRefererPageUpdateAndDelete() throws Exception {
    ThemeDisplay themeDisplay = new ThemeDisplay();
    // Plid 102 is /home/news. Role 51 qualifies through UPDATE on the parent /home, and role 52
    // through UPDATE_LAYOUT_CONTENT on the page itself.
    themeDisplay.setRefererPlid(102);
    _request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
    long primKey = _addArticle().getResourcePrimKey();

    for (long roleId : new long[] {51, 52}) {
      assertTrue(_has(JournalArticle.class, primKey, roleId, ActionKeys.UPDATE));
      assertTrue(_has(JournalArticle.class, primKey, roleId, ActionKeys.DELETE));
    }
    assertFalse(_has(JournalArticle.class, primKey, 53, ActionKeys.UPDATE));
    assertTrue(_has(JournalArticle.class, primKey, 52, ActionKeys.VIEW));
  }

  @Test
  public void newArticleWithoutRefererGivesBranchRolesOfStructureUpdateAndDelete()
    throws Exception {
    // No ThemeDisplay is on the request in this test, so branch roles are taken from the article's
    // structure, whose key NEWS matches the one _addArticle passes.
    _portal.add(DDMStructure.class, "structureId", Beans.map(
      "structureId", 300L, "structureKey", "NEWS", "companyId", 1L, "name", "News"));
    // The structure's resource name joins the structure and article class names with a hyphen.
    // Role 52 has VIEW on structure 300, while role 51 has no grant there and gains nothing.
    String structureClassName =
      "com.liferay.dynamic.data.mapping.model.DDMStructure-com.liferay.journal.model.JournalArticle";
    _permissions.setResourcePermissions(
      1, structureClassName, ResourceConstants.SCOPE_INDIVIDUAL, "300", 52,
      new String[] {ActionKeys.VIEW});
    long primKey = _addArticle().getResourcePrimKey();

    assertTrue(_has(JournalArticle.class, primKey, 52, ActionKeys.UPDATE));
    assertTrue(_has(JournalArticle.class, primKey, 52, ActionKeys.DELETE));
    assertFalse(_has(JournalArticle.class, primKey, 51, ActionKeys.UPDATE));
    assertTrue(_has(JournalArticle.class, primKey, 52, ActionKeys.VIEW));

    // Clearing the properties turns branch.permissions.articles off, so the next article gives
    // role 52 no UPDATE.
    _portal.props.clear();
    primKey = _addArticle().getResourcePrimKey();
    assertFalse(_has(JournalArticle.class, primKey, 52, ActionKeys.UPDATE));
  }

  @Test
  public void newPageGivesBranchRolesOfParentPagesItsActions() throws Exception {
    // _addPage places the page under layoutId 2 (/home/news). Role 51 qualifies through the
    // grandparent /home and role 52 through the parent.
    long plid = _addPage().getPlid();

    for (long roleId : new long[] {51, 52}) {
      for (String actionId : new String[] {ActionKeys.UPDATE, ActionKeys.CONFIGURE_PORTLETS, ActionKeys.ADD_LAYOUT}) {
        assertTrue(_has(Layout.class, plid, roleId, actionId));
      }
    }
    assertFalse(_has(Layout.class, plid, 53, ActionKeys.UPDATE));
    assertTrue(_has(Layout.class, plid, 52, ActionKeys.VIEW));

    // The same property gates page permissions, so with it false the next page gives role 51
    // nothing.
    _portal.props.setProperty("branch.permissions.articles", "false");
    assertFalse(_has(Layout.class, _addPage().getPlid(), 51, ActionKeys.UPDATE));
  }

  @Test
  public void extraDescriptionIsMergedIntoTypeSettings() throws Exception {
    // With no descriptionExtra parameters, the update must leave typeSettings exactly as they
    // were.
    String typeSettings = _typeSettings(102);
    _updateLayout(2);
    assertEquals(typeSettings, _typeSettings(102));

    _request.addParameter("descriptionExtra_en_US", "Our branches");
    _request.addParameter("descriptionExtra_es_ES", "Nuestras sucursales");
    _updateLayout(2);
    // setParameters replaces only the en_US value and es_ES stays on the request, so the third
    // update stores both languages, with en_US now Branches.
    _request.setParameters(Map.of("descriptionExtra_en_US", "Branches"));
    _updateLayout(2);

    assertEquals(
      "<root available-locales=\"es_ES,en_US\" default-locale=\"en_US\">" +
      "<description language-id=\"es_ES\">Nuestras sucursales</description>" +
      "<description language-id=\"en_US\">Branches</description></root>",
      _layoutLocalService().fetchLayout(102).getTypeSettingsProperties().getProperty("description"));
  }

  @Test
  public void themeDefaultTemplateReplacesPageTemplate() throws Exception {
    LayoutService layoutService = _portal.service(LayoutService.class);
    // An empty theme default leaves the requested template as given.
    _portal.themeSettings.put("layout-default-template-id", "");
    layoutService.updateLayout(20, false, 1, "layout-template-id=1_column");
    assertEquals("1_column", _template(101));

    _portal.themeSettings.put("layout-default-template-id", "2_columns_ii");
    // layoutUpdateable=true in the given settings keeps 1_column even though the theme now names a
    // default.
    layoutService.updateLayout(20, false, 1, "layout-template-id=1_column\nlayoutUpdateable=true");
    assertEquals("1_column", _template(101));

    // Without that flag, the theme's 2_columns_ii replaces the requested 1_column.
    layoutService.updateLayout(20, false, 1, "layout-template-id=1_column");
    assertEquals("2_columns_ii", _template(101));
  }

  /**
   * Structure and template key NEWS match the structure added in the no-referer test.
   */
  private JournalArticle _addArticle() throws Exception {
    return _portal.service(JournalArticleService.class).addArticle(
      20, 0, 0, 0, null, true, Map.of(Locale.US, "Opening hours"), null, null, "<root/>",
      "NEWS", "NEWS", null, 1, 1, 2027, 0, 0, 0, 0, 0, 0, 0, true, 0, 0, 0, 0, 0, true,
      true, false, null, null, null, null, _serviceContext);
  }

  private void _addLayout(long plid, long layoutId, long parentLayoutId, String typeSettings) {
    _portal.add(Layout.class, "plid", Beans.map(
      "plid", plid, "groupId", 20L, "companyId", 1L, "layoutId", layoutId,
      "parentLayoutId", parentLayoutId, "privateLayout", false, "typeSettings", typeSettings));
  }

  /**
   * The parent layoutId 2 is /home/news (plid 102), which makes /home the new page's grandparent.
   */
  private Layout _addPage() throws Exception {
    return _portal.service(LayoutService.class).addLayout(
      20, false, 2, Map.of(Locale.US, "Branch"), null, null, null, null, "portlet", "", false,
      0, Map.of(Locale.US, "/branch"), _serviceContext);
  }

  private void _addRole(long roleId, int type, String subtype) {
    _portal.add(Role.class, "roleId", Beans.map(
      "roleId", roleId, "companyId", 1L, "name", "Role " + roleId, "type", type,
      "subtype", subtype));
  }

  /**
   * Grants one action on one individual resource in company 1.
   */
  private void _grant(Class<?> model, long primKey, long roleId, String actionId) throws Exception {
    _permissions.setResourcePermissions(
      1, model.getName(), ResourceConstants.SCOPE_INDIVIDUAL, String.valueOf(primKey), roleId,
      new String[] {actionId});
  }

  private boolean _has(Class<?> model, long primKey, long roleId, String actionId)
    throws Exception {
    return _permissions.hasResourcePermission(
      1, model.getName(), ResourceConstants.SCOPE_INDIVIDUAL, String.valueOf(primKey), roleId,
      actionId);
  }

  private LayoutLocalService _layoutLocalService() {
    return _portal.service(LayoutLocalService.class);
  }

  private String _template(long plid) {
    return _layoutLocalService().fetchLayout(plid).getTypeSettingsProperties().getProperty(
      "layout-template-id");
  }

  private String _typeSettings(long plid) {
    return _layoutLocalService().fetchLayout(plid).getTypeSettings();
  }

  /**
   * Passes layoutId as the page to update with parent layoutId 1, and the request inside
   * _serviceContext supplies the descriptionExtra parameters.
   */
  private void _updateLayout(long layoutId) throws Exception {
    _portal.service(LayoutService.class).updateLayout(
      20, false, layoutId, 1, null, null, null, null, null, "portlet", false, null, false, null,
      0, 0, _serviceContext);
  }

  /**
   * JUnit 4 makes a new instance for each test method, so each test gets its own Portal. The
   * constructor also makes that Portal the current one.
   */
  private final Portal _portal = new Portal();
  private final ResourcePermissionLocalService _permissions =
    _portal.service(ResourcePermissionLocalService.class);
  private final MockHttpServletRequest _request = new MockHttpServletRequest();
  private final ServiceContext _serviceContext = new ServiceContext();
}
