/*
 * Drives the module end to end on the in-memory Portal. It sets two portal inputs, deploys the
 * module's components, and then runs scheduled publishing, the CKEditor contributor, branch
 * permissions on a new page and article, the extra page description and the theme's default
 * template, printing each result. All steps share one Portal, one ServiceContext and one request,
 * so later steps see the role, pages and request attributes that earlier ones stored. Undeploying
 * at the end takes the scheduler entry away again.
 */
import as.asac.modules.ckeditor.config.CKEditorCustomConfiguration;

import com.liferay.document.library.kernel.model.DLFileVersion;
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

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;

import portal.Beans;
import portal.Portal;

/**
 * Starts the module on the stand-in for Liferay Portal and acts once as the portal and its users
 * would for each feature, printing what came back.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Portal portal = new Portal();
    // This property gates the copying of branch role rights to new pages and articles.
    // ServiceOverridesTest changes it after deploy and sees the effect, so it is read on each call
    // rather than once.
    portal.props.setProperty("branch.permissions.articles", "true");
    // With this theme setting, a template update whose settings lack layoutUpdateable=true is
    // replaced by 2_columns_ii, which the last step shows.
    portal.themeSettings.put("layout-default-template-id", "2_columns_ii");
    // Services must be looked up after this call, because deploy replaces each wrapped service in
    // the registry with its wrapper, and a reference fetched earlier would bypass the module's
    // overrides.
    portal.deploy();

    System.out.println("System Settings: " + portal.systemSettings());

    // Scheduled publishing: one document version due, one scheduled for tomorrow
    portal.add(DLFileVersion.class, "fileVersionId", Beans.map(
      "fileVersionId", 1L, "fileName", "due.pdf", "status", 7,
      "lastPublishDate", new Date(System.currentTimeMillis() - 60_000)));
    // The first row is due one minute ago and this one in a day (86,400,000 ms).
    // PublishFileEntriesMessageListenerTest expects only the due row to become status 0 with no
    // lastPublishDate when the entry fires.
    portal.add(DLFileVersion.class, "fileVersionId", Beans.map(
      "fileVersionId", 2L, "fileName", "tomorrow.pdf", "status", 7,
      "lastPublishDate", new Date(System.currentTimeMillis() + 86_400_000)));
    // The test expects exactly one entry here: PublishFileEntriesMessageListener, every 15
    // minutes, sent to the scheduler dispatch destination.
    portal.schedulerEntries.forEach((listener, entry) -> System.out.println(
      "Scheduler entry: " + Arrays.toString(entry) + " for " + listener));
    // Sends every entry's message once, right now, whatever its interval.
    portal.fireSchedulerEntries();
    System.out.println("After the scheduler fired: " + portal.rows(DLFileVersion.class));

    // CKEditor before and after H1 is kept in System Settings
    Map<String, Object> config = Map.of("removeButtons", "Anchor");
    // All flags default to on, so format_tags loses h1 and h2, and removeButtons becomes
    // Anchor,Italic,Underline,Strike. The given Anchor stays first and the three buttons follow
    // it.
    System.out.println("CKEditor config: " + config + " -> " + portal.editorConfig("ckeditor", config));
    // Only removeH1 is saved and the other flags keep their defaults. The second line therefore
    // brings h1 back (p;h1;h3;h4;h5;h6;pre;address;div) while h2 and the three buttons stay
    // removed.
    portal.saveConfiguration(CKEditorCustomConfiguration.PID, Map.of("removeH1", false));
    System.out.println("With removeH1=false: " + portal.editorConfig("ckeditor", config));

    // Branch permissions: a branch site role that may update the home page
    portal.add(Role.class, "roleId", Beans.map(
      "roleId", 50L, "companyId", 1L, "name", "Branch editors", "type", 2, "subtype", "branch"));
    // /home is layoutId 1 at the root of site 20, and the new page below names that layoutId as
    // its parent.
    Layout home = portal.add(Layout.class, "plid", Beans.map(
      "plid", 100L, "groupId", 20L, "companyId", 1L, "layoutId", 1L, "parentLayoutId", 0L,
      "privateLayout", false, "friendlyURL", "/home", "typeSettings", "layout-template-id=1_column"));
    ResourcePermissionLocalService permissions = portal.service(ResourcePermissionLocalService.class);
    // Role 50 is granted UPDATE on /home only. The page and article added below should gain rights
    // through this grant.
    permissions.setResourcePermissions(
      1, Layout.class.getName(), ResourceConstants.SCOPE_INDIVIDUAL, "100", 50, new String[] {ActionKeys.UPDATE});

    // Company 1 matches the role and the company that _has checks in.
    ServiceContext serviceContext = new ServiceContext();
    serviceContext.setCompanyId(1);
    serviceContext.setUserId(9);
    // Adds /news under layoutId 1 in site 20. ServiceOverridesTest expects a branch role with
    // UPDATE on an ancestor page to get UPDATE, CONFIGURE_PORTLETS and ADD_LAYOUT on the new page,
    // so all three should print.
    Layout news = portal.service(LayoutService.class).addLayout(
      20, false, 1, Map.of(Locale.US, "News"), null, null, null, null, "portlet", "", false, 0,
      Map.of(Locale.US, "/news"), serviceContext);
    System.out.println("Branch editors on page " + news.getFriendlyURL() + ": " + Arrays.asList(
      ActionKeys.UPDATE, ActionKeys.CONFIGURE_PORTLETS, ActionKeys.ADD_LAYOUT).stream().filter(
        action -> _has(permissions, Layout.class, news.getPlid(), action)).toList());

    // The article step finds its page through the request: the ThemeDisplay's referer plid names
    // /news, and the ServiceContext carries the request to the service.
    MockHttpServletRequest request = new MockHttpServletRequest();
    ThemeDisplay themeDisplay = new ThemeDisplay();
    themeDisplay.setRefererPlid(news.getPlid());
    request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
    serviceContext.setRequest(request);
    // With a referer page set, branch roles holding rights on that page or its ancestors are
    // expected to get UPDATE and DELETE on the new article, as ServiceOverridesTest checks.
    JournalArticle article = portal.service(JournalArticleService.class).addArticle(
      20, 0, 0, 0, null, true, Map.of(Locale.US, "Opening hours"), null, null, "<root/>",
      "BASIC", "BASIC", null, 1, 1, 2027, 0, 0, 0, 0, 0, 0, 0, true, 0, 0, 0, 0, 0, true,
      true, false, null, null, null, null, serviceContext);
    // Permissions are checked against the article's resource primary key, the same key the tests
    // use.
    System.out.println("Branch editors on the article added from " + news.getFriendlyURL() + ": " +
      Arrays.asList(ActionKeys.UPDATE, ActionKeys.DELETE).stream().filter(
        action -> _has(permissions, JournalArticle.class, article.getResourcePrimKey(), action)).toList());

    // An extra page description in two languages
    request.addParameter("descriptionExtra_en_US", "Our branches");
    request.addParameter("descriptionExtra_es_ES", "Nuestras sucursales");
    // layoutId 1 is /home. The descriptionExtra_<languageId> parameters still on the request are
    // merged into its description type setting as localized XML.
    portal.service(LayoutService.class).updateLayout(
      20, false, 1, 0, null, null, null, null, null, "portlet", false, null, false, null, 0, 0,
      serviceContext);
    LayoutLocalService layouts = portal.service(LayoutLocalService.class);
    System.out.println("Description of /home: " +
      layouts.fetchLayout(home.getPlid()).getTypeSettingsProperties().getProperty("description"));

    // The theme's default page template
    portal.service(LayoutService.class).updateLayout(20, false, 1, "layout-template-id=1_column");
    // The update's settings lack layoutUpdateable=true and the theme default is 2_columns_ii, so
    // 2_columns_ii prints here, not 1_column.
    System.out.println("Template of /home: " +
      layouts.fetchLayout(home.getPlid()).getTypeSettingsProperties().getProperty("layout-template-id"));

    // Deactivates the components in reverse order and restores the unwrapped services. The
    // scheduler entry is removed too, so the count printed is 0.
    portal.undeploy();
    System.out.println("Scheduler entries after undeploy: " + portal.schedulerEntries.size());
  }

  /**
   * Checks whether role 50 in company 1 holds the action on one individual resource. The checked
   * exception is rethrown unchecked because the callers are stream filter lambdas, which cannot
   * throw it.
   */
  private static boolean _has(
    ResourcePermissionLocalService permissions, Class<?> model, long primKey, String action) {
    try {
      return permissions.hasResourcePermission(
        1, model.getName(), ResourceConstants.SCOPE_INDIVIDUAL, String.valueOf(primKey), 50, action);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
