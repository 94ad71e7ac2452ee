/*
 * Wraps the journal article service so that, after an article is created, branch roles also get
 * update and delete rights on it, when the branch.permissions.articles portal property is true.
 * Branch roles are site or organization roles whose subtype is "branch". When a referer page is
 * known, a branch role qualifies if it holds UPDATE or UPDATE_LAYOUT_CONTENT on that page or any
 * of its ancestors. Otherwise a branch role qualifies if it holds VIEW on the article's structure.
 * Lookup errors are logged, and they only shorten the list of roles granted.
 */
package as.asac.modules.services;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleService;
import com.liferay.journal.service.JournalArticleServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.role.RoleConstants;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceWrapper;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as a ServiceWrapper, so the portal places this class in front of the journal article
 * service.
 */
@Component(service = ServiceWrapper.class)
public class JournalArticleServiceOverride
    extends JournalArticleServiceWrapper {

    @Reference
    protected JournalArticleService journalArticleService;

    /**
     * The wrapped service starts as null; the super calls rely on the portal supplying it when it
     * installs this wrapper.
     */
    public JournalArticleServiceOverride() {
        super(null);
    }

    @Override
    public JournalArticle addArticle(
            long groupId, long folderId, long classNameId, long classPK,
            String articleId, boolean autoArticleId,
            Map<Locale, String> titleMap,
            Map<Locale, String> descriptionMap,
            Map<Locale, String> friendlyURLMap, String content,
            String ddmStructureKey, String ddmTemplateKey,
            String layoutUuid, int displayDateMonth, int displayDateDay,
            int displayDateYear, int displayDateHour, int displayDateMinute,
            int expirationDateMonth, int expirationDateDay,
            int expirationDateYear, int expirationDateHour,
            int expirationDateMinute, boolean neverExpire,
            int reviewDateMonth, int reviewDateDay, int reviewDateYear,
            int reviewDateHour, int reviewDateMinute, boolean neverReview,
            boolean indexable, boolean smallImage, String smallImageURL,
            File smallFile, Map<String, byte[]> images, String articleURL,
            ServiceContext serviceContext) throws PortalException {

        // The article is created first by the wrapped service, so permissions can only be added to
        // an article that exists.
        JournalArticle journalArticle = super.addArticle(groupId, folderId, classNameId, classPK, articleId, autoArticleId, titleMap, descriptionMap, friendlyURLMap, content, ddmStructureKey, ddmTemplateKey, layoutUuid, displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute, expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute, neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute, neverReview, indexable, smallImage, smallImageURL, smallFile, images, articleURL, serviceContext);

        // Falls back to 0 when there is no service context or theme display. A value of 0 sends
        // the method down the structure-based branch below.
        long refererPlid = Validator.isNotNull(serviceContext) && Validator.isNotNull(serviceContext.getThemeDisplay()) ? serviceContext.getThemeDisplay().getRefererPlid() : 0l;
        // An absent property reads as false, which leaves creation untouched apart from the super
        // call.
        boolean branchPermissionsArticles = GetterUtil.getBoolean(PropsUtil.get("branch.permissions.articles"));

        if (_log.isDebugEnabled()) {
            _log.debug("refererPlid: " + refererPlid);
            _log.debug("branchPermissionsArticles: " + branchPermissionsArticles);
        }

        if (branchPermissionsArticles) {
            // Uses the page the request came from; without one, the else branch grants by
            // structure instead.
            if (Validator.isNotNull(refererPlid) && Validator.isNotNull(journalArticle)) {
                long companyId = journalArticle.getCompanyId();
                String className = JournalArticle.class.getName();
                String primKey = String.valueOf(journalArticle.getResourcePrimKey());
                int scope = ResourceConstants.SCOPE_INDIVIDUAL;
                // The same two actions are granted in both branches, regardless of which action
                // made a role qualify.
                String[] actionIds = new String[] {ActionKeys.UPDATE, ActionKeys.DELETE};
                List<Role> roles = new ArrayList<Role>();
                // A role can appear several times, once per action and per page level. Each repeat
                // adds the same actions again.
                roles.addAll(getLayoutBranchRolesPermissions(refererPlid, journalArticle.getGroupId(), journalArticle.getUserId(), ActionKeys.UPDATE));
                roles.addAll(getLayoutBranchRolesPermissions(refererPlid, journalArticle.getGroupId(), journalArticle.getUserId(), ActionKeys.UPDATE_LAYOUT_CONTENT));
                for (Role role : roles) {
                    _log.debug("END role: " + role.getName());
                    for (String actionId : actionIds) {
                        // Each grant is at individual scope on this article's resource primary
                        // key, so it affects only this article.
                        ResourcePermissionLocalServiceUtil.addResourcePermission(companyId, className, scope, primKey, role.getRoleId(), actionId);
                    }
                }
            } else {
                long companyId = journalArticle.getCompanyId();
                String className = JournalArticle.class.getName();
                String primKey = String.valueOf(journalArticle.getResourcePrimKey());
                int scope = ResourceConstants.SCOPE_INDIVIDUAL;
                String[] actionIds = new String[] {ActionKeys.UPDATE, ActionKeys.DELETE};
                // The structure is the one the article was built on; a null structure yields no
                // roles.
                DDMStructure ddmStructure = journalArticle.getDDMStructure();
                // VIEW on the structure is what qualifies a role here, unlike the page branch,
                // which needs UPDATE rights.
                List<Role> roles = getDDMStructureBranchRolesPermissions(ddmStructure, journalArticle.getGroupId(), journalArticle.getUserId(), ActionKeys.VIEW);
                for (Role role : roles) {
                    _log.debug("END role: " + role.getName());
                    for (String actionId : actionIds) {
                        ResourcePermissionLocalServiceUtil.addResourcePermission(companyId, className, scope, primKey, role.getRoleId(), actionId);
                    }
                }
            }
        }
        return journalArticle;
    }

    /**
     * Returns branch roles that hold actionId on the page or on any ancestor page, adding a role
     * once per page on which it holds the action. For example, a role with UPDATE on the page and
     * on its parent appears twice. An unknown plid gives an empty list; groupId and userId are not
     * read.
     */
    private List<Role> getLayoutBranchRolesPermissions(long plid, long groupId, long userId, String actionId) {
        List<Role> roles = new ArrayList<Role>();
        Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
        if (Validator.isNotNull(layout)) {
            // site and organization roles
            List<Role> branchRoles = getBranchRoles(layout.getCompanyId(), new int[] {RoleConstants.TYPE_SITE, RoleConstants.TYPE_ORGANIZATION}, "branch");
            long companyId = layout.getCompanyId();
            String className = Layout.class.getName();
            int scope = ResourceConstants.SCOPE_INDIVIDUAL;
            try {
                List<Layout> layouts = new ArrayList<Layout>();
                // getAncestors can throw; in that case the roles gathered so far, here none, are
                // returned.
                List<Layout> ancestors = layout.getAncestors();
                layouts.add(layout);
                layouts.addAll(ancestors);
                // The page itself is checked before its ancestors, so rights set anywhere up the
                // tree qualify a role.
                for (Layout l : layouts) {
                    String primKey = String.valueOf(l.getPlid());
                    _log.debug("l: " + l.getFriendlyURL());
                    for (Role branchRole : branchRoles) {
                        // Checks only individual-scope permissions stored on each page's plid.
                        boolean hasPermission = ResourcePermissionLocalServiceUtil.hasResourcePermission(companyId, className, scope, primKey, branchRole.getRoleId(), actionId);
                        _log.debug("layout : " + l.getFriendlyURL() + ", role: " + branchRole.getName() + ", permssion: " + hasPermission);
                        if (hasPermission) {
                            roles.add(branchRole);
                        }
                    }
                }
            } catch (PortalException e) {
                _log.error(e);
            }
        }
        return roles;
    }

    /**
     * Returns the branch roles holding actionId on the given structure, or an empty list for a
     * null structure or on error.
     */
    private List<Role> getDDMStructureBranchRolesPermissions(DDMStructure ddmStructure, long groupId, long userId, String actionId) {
        List<Role> roles = new ArrayList<Role>();
        if (Validator.isNotNull(ddmStructure)) {
            // site and organization roles
            List<Role> branchRoles = getBranchRoles(ddmStructure.getCompanyId(), new int[] {RoleConstants.TYPE_SITE, RoleConstants.TYPE_ORGANIZATION}, "branch");
            long companyId = ddmStructure.getCompanyId();
            // Resource name under which permissions for structures used by journal articles are
            // stored; the check pairs it with the structure id.
            String className = "com.liferay.dynamic.data.mapping.model.DDMStructure-com.liferay.journal.model.JournalArticle";
            int scope = ResourceConstants.SCOPE_INDIVIDUAL;
            try {
                String primKey = String.valueOf(ddmStructure.getStructureId());
                for (Role branchRole : branchRoles) {
                    boolean hasPermission = ResourcePermissionLocalServiceUtil.hasResourcePermission(companyId, className, scope, primKey, branchRole.getRoleId(), actionId);
                    _log.debug("ddmStructure : " + ddmStructure.getName(LocaleUtil.getDefault()) + ", role: " + branchRole.getName() + ", permssion: " + hasPermission);
                    if (hasPermission) {
                        roles.add(branchRole);
                    }
                }
            } catch (PortalException e) {
                _log.error(e);
            }
        }
        return roles;
    }

    /**
     * When subtype is not empty, only roles of the given types with that subtype are kept.
     * Otherwise all roles of those types are returned.
     */
    private List<Role> getBranchRoles(long companyId, int[] types, String subtype) {
        List<Role> roles = new ArrayList<Role>();
        try {
            // Only site and organization types are passed by both callers. Roles whose subtype
            // differs in any way, including a null subtype, are dropped when a subtype is given.
            for (Role role : RoleLocalServiceUtil.getRoles(companyId, types)) {
                if (Validator.isNotNull(subtype)) {
                    if (Objects.equals(role.getSubtype(), subtype)) {
                        _log.debug("BRANCH role: " + role.getName());
                        roles.add(role);
                    }
                } else {
                    roles.add(role);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the roles collected before it are returned, so callers
            // grant to fewer roles rather than fail.
            _log.error(e);
        }
        return roles;
    }

    private static final Log _log = LogFactoryUtil.getLog(JournalArticleServiceOverride.class);
}
