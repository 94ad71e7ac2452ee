/*
 * Wraps the layout service to add three behaviours. After a page is added, it grants update,
 * configure-portlets and add-page rights on it to branch roles (site or organization roles with
 * subtype "branch"). Only roles that already hold UPDATE or UPDATE_LAYOUT_CONTENT on the new page
 * or its ancestors qualify, and only while the branch.permissions.articles property is true. The
 * full updateLayout merges localized "descriptionExtra" request values into the "description" type
 * setting. The type-settings updateLayout then applies the theme's default layout template unless
 * the page carries "layoutUpdateable".
 */
package as.asac.modules.services;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.role.RoleConstants;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutServiceWrapper;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceWrapper;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MapUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.osgi.service.component.annotations.Component;

/**
 * Registered as a ServiceWrapper, so the portal routes the wrapped layout service through these
 * overrides.
 */
@Component(service = ServiceWrapper.class)
public class LayoutLocalServiceOverride extends LayoutServiceWrapper {
	private static final Log _log = LogFactoryUtil.getLog(LayoutLocalServiceOverride.class);

	/**
	 * The wrapped service is null until the portal supplies it when installing this wrapper.
	 */
	public LayoutLocalServiceOverride() {
		super(null);
	}

	@Override
	public Layout addLayout(
			long groupId, boolean privateLayout, long parentLayoutId,
			Map<Locale, String> localeNamesMap,
			Map<Locale, String> localeTitlesMap,
			Map<Locale, String> descriptionMap,
			Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap,
			String type, String typeSettings, boolean hidden,
			long masterLayoutPlid, Map<Locale, String> friendlyURLMap,
			ServiceContext serviceContext)
		throws PortalException {

		// The page must exist before rights can be granted on its plid, so creation comes first.
		Layout layout = super.addLayout(
			groupId, privateLayout, parentLayoutId, localeNamesMap,
			localeTitlesMap, descriptionMap, keywordsMap, robotsMap, type,
			typeSettings, hidden, masterLayoutPlid, friendlyURLMap, serviceContext);
		long plid = layout.getPlid();
		// An absent property reads as false and skips all permission grants.
		boolean branchPermissionsArticles = GetterUtil.getBoolean(PropsUtil.get("branch.permissions.articles"));
		if (_log.isDebugEnabled()) {
			_log.debug("plid: " + plid);
			_log.debug("branchPermissionsArticles: " + branchPermissionsArticles);
		}

		if (branchPermissionsArticles &&
				Validator.isNotNull(plid) && Validator.isNotNull(layout)) {
			long companyId = layout.getCompanyId();
			String className = Layout.class.getName();
			String primKey = String.valueOf(layout.getPlid());
			int scope = ResourceConstants.SCOPE_INDIVIDUAL;
			// All three actions are granted to each qualifying role, whichever of UPDATE or
			// UPDATE_LAYOUT_CONTENT made it qualify.
			String[] actionIds = new String[] {ActionKeys.UPDATE, ActionKeys.CONFIGURE_PORTLETS, ActionKeys.ADD_LAYOUT};
			List<Role> roles = new ArrayList<Role>();
			// Inherited rights are what qualify a role here. A freshly added page normally has no
			// branch-role rights of its own yet, so they come from its ancestors.
			roles.addAll(getBranchRolesPermissions(plid, layout.getGroupId(), layout.getUserId(), ActionKeys.UPDATE));
			roles.addAll(getBranchRolesPermissions(plid, layout.getGroupId(), layout.getUserId(), ActionKeys.UPDATE_LAYOUT_CONTENT));
			// Duplicate roles from the two lookups add the same three actions again.
			for (Role role : roles) {
				_log.debug("END role: " + role.getName());
				for (String actionId : actionIds) {
					ResourcePermissionLocalServiceUtil.addResourcePermission(companyId, className, scope, primKey, role.getRoleId(), actionId);
				}
			}
		}

		return layout;
	}

	@Override
	public Layout updateLayout(
			long groupId, boolean privateLayout, long layoutId,
			long parentLayoutId, Map<Locale, String> localeNamesMap,
			Map<Locale, String> localeTitlesMap,
			Map<Locale, String> descriptionMap,
			Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap,
			String type, boolean hidden, Map<Locale, String> friendlyURLMap,
			boolean hasIconImage, byte[] iconBytes, long masterLayoutPlid,
			long styleBookEntryId, ServiceContext serviceContext)
		throws PortalException {

		Layout layout = super.updateLayout(
			groupId, privateLayout, layoutId, parentLayoutId, localeNamesMap,
			localeTitlesMap, descriptionMap, keywordsMap, robotsMap, type,
			hidden, friendlyURLMap, hasIconImage, iconBytes, masterLayoutPlid,
			styleBookEntryId, serviceContext);

		// Reads per-locale "descriptionExtra" values from the request. When the map is empty, the
		// layout is returned as the wrapped service left it.
		Map<Locale, String> settingDescriptionMap = LocalizationUtil.getLocalizationMap(serviceContext.getRequest(), "descriptionExtra");
		if (MapUtil.isNotEmpty(settingDescriptionMap)) {
			UnicodeProperties layoutTypeSettingsUnicodeProperties = layout.getTypeSettingsProperties();
			// The current value is localization XML, which may be null. Each locale's entry is
			// merged into it, so locales missing from the request keep their text.
			String settingDescriptionXML = layoutTypeSettingsUnicodeProperties.getProperty("description");
			for (Map.Entry<Locale, String> entry : settingDescriptionMap.entrySet()) {
				Locale locale = entry.getKey();
				String value = entry.getValue();

				// Replaces or adds one language entry keyed by the locale's language id, for
				// example the value for Spanish under its language id.
				settingDescriptionXML = LocalizationUtil.updateLocalization(settingDescriptionXML, "description", value, LocaleUtil.toLanguageId(locale));
			}

			if (_log.isDebugEnabled()) {
				_log.debug(settingDescriptionMap);
				_log.debug(settingDescriptionXML);
			}
			layoutTypeSettingsUnicodeProperties.put("description", settingDescriptionXML);
			// Called through super, so the write goes straight to the wrapped service and skips
			// this class's own type-settings override and its template logic.
			super.updateLayout(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId(), layoutTypeSettingsUnicodeProperties.toString());
		}

		return layout;
	}

	/**
	 * Collects branch roles holding actionId on the page or any ancestor, adding a role once per
	 * page where it holds the action. An unknown plid or a failing ancestor lookup gives back what
	 * was collected, possibly nothing; groupId and userId are not read.
	 */
	private List<Role> getBranchRolesPermissions(long plid, long groupId, long userId, String actionId) {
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
				// The page itself comes first, then its ancestors, so rights set on any higher
				// page qualify a role.
				List<Layout> ancestors = layout.getAncestors();
				layouts.add(layout);
				layouts.addAll(ancestors);
				for (Layout l : layouts) {
					String primKey = String.valueOf(l.getPlid());
					_log.debug("l: " + l.getFriendlyURL());
					for (Role branchRole : branchRoles) {
						// Checks individual-scope permissions stored on each page's plid only.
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

	@Override
	public Layout updateLayout(long groupId, boolean privateLayout, long layoutId, String typeSettings) throws PortalException {
		// Runs the wrapped update first; template handling then works on the saved type settings.
		Layout layout = super.updateLayout(groupId, privateLayout, layoutId, typeSettings);
		if (Validator.isNotNull(layout)) {
			// Apply the theme's default layout template unless the layout is marked as updateable
			UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();
			_log.debug("typeSettingsProperties: " + typeSettingsProperties);
			// A page whose type settings contain the key "layoutUpdateable", with any value, keeps
			// its own template.
			if (!typeSettingsProperties.containsKey("layoutUpdateable")) {
				// An empty theme setting leaves the template unchanged. A non-empty one, such as
				// "x", becomes the value of layout-template-id.
				String layoutDefaultTemplateId = layout.getThemeSetting("layout-default-template-id", "");
				_log.debug("layoutDefaultTemplateId: " + layoutDefaultTemplateId);
				if (Validator.isNotNull(layoutDefaultTemplateId)) {
					typeSettingsProperties.put("layout-template-id", layoutDefaultTemplateId);
					layout.setTypeSettingsProperties(typeSettingsProperties);
					// Saves through the local service rather than back through this wrapper, and
					// returns the updated layout.
					layout = LayoutLocalServiceUtil.updateLayout(layout);
				}
			}
		}
		return layout;
	}

	/**
	 * When subtype is not empty, only roles with that subtype are kept. Any failure
	 * yields the roles collected so far.
	 */
	private List<Role> getBranchRoles(long companyId, int[] types, String subtype) {
		List<Role> roles = new ArrayList<Role>();
		try {
			// Roles are kept only when their subtype equals the given one exactly; a null subtype
			// on a role never matches "branch".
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
			_log.error(e);
		}
		return roles;
	}
}
