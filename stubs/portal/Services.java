/*
 * Stand-in for Liferay Portal (not to be had here): the portal services and models that the
 * module calls, with only those members, over the stand-in's in-memory data, installed where the
 * portal's own classes look for them.
 */
package portal;

import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.service.DLFileVersionLocalService;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleService;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.messaging.MessageListener;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.module.framework.ModuleServiceLifecycle;
import com.liferay.portal.kernel.scheduler.SchedulerEngineHelper;
import com.liferay.portal.kernel.scheduler.Trigger;
import com.liferay.portal.kernel.scheduler.TriggerFactory;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.LayoutService;
import com.liferay.portal.kernel.service.ResourcePermissionLocalService;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.Localization;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class Services {

  static void install(Portal portal) {
    PortalBeanLocatorUtil.setBeanLocator(Beans.proxy(BeanLocator.class, (p, m, a) ->
      switch (m.getName()) {
        case "getClassLoader" -> Services.class.getClassLoader();
        case "locate" -> a[0] instanceof String name ? _current(Class.forName(name)) : Beans.NONE;
        default -> Beans.NONE;
      }));
    PropsUtil.setProps(Beans.proxy(Props.class, (p, m, a) ->
      m.getName().equals("get") && a.length == 1
        ? portal.props.getProperty((String)a[0]) : Beans.NONE));
    new RestrictionsFactoryUtil().setRestrictionsFactory(
      Beans.proxy(RestrictionsFactory.class, Services::_restriction));
    new LocalizationUtil().setLocalization(Beans.proxy(Localization.class, (p, m, a) ->
      switch (m.getName() + a.length) {
        case "getLocalizationMap2" -> a[0] instanceof HttpServletRequest request
          ? _localizationMap(request, (String)a[1]) : Beans.NONE;
        case "updateLocalization4" -> a[0] instanceof Map
          ? Beans.NONE : _updateLocalization((String)a[0], (String)a[1], (String)a[2], (String)a[3]);
        default -> Beans.NONE;
      }));

    portal.register(ModuleServiceLifecycle.class, Beans.proxy(ModuleServiceLifecycle.class, null));
    portal.register(TriggerFactory.class, Beans.proxy(TriggerFactory.class, (p, m, a) ->
      a.length == 6 && a[4] instanceof Integer
        ? Beans.bean(Trigger.class, Beans.map(
            "jobName", a[0], "groupName", a[1], "startDate", a[2], "endDate", a[3],
            "interval", a[4], "timeUnit", a[5]), null)
        : Beans.NONE));
    portal.register(SchedulerEngineHelper.class, Beans.proxy(SchedulerEngineHelper.class, (p, m, a) ->
      switch (m.getName() + a.length) {
        case "register3" -> portal.schedulerEntries.put((MessageListener)a[0], new Object[] {a[1], a[2]});
        case "unregister1" -> portal.schedulerEntries.remove(a[0]);
        default -> Beans.NONE;
      }));
    portal.register(DLFileVersionLocalService.class, Beans.proxy(DLFileVersionLocalService.class, (p, m, a) ->
      switch (m.getName() + a.length) {
        case "dynamicQuery0" -> {
          List<Object> criteria = new ArrayList<>();
          yield Beans.bean(DynamicQuery.class, Beans.map("criteria", criteria), (q, qm, qa) -> {
            if (!qm.getName().equals("add")) {
              return Beans.NONE;
            }
            criteria.add(qa[0]);
            return q;
          });
        }
        case "dynamicQuery1" -> portal.rows(DLFileVersion.class).stream().filter(
          version -> ((List<?>)Beans.values(a[0]).get("criteria")).stream().allMatch(
            criterion -> _matches(criterion, version))
        ).collect(Collectors.toList());
        case "updateDLFileVersion1" -> portal.save(DLFileVersion.class, a[0]);
        default -> Beans.NONE;
      }));

    portal.register(LayoutLocalService.class, Beans.proxy(LayoutLocalService.class, (p, m, a) ->
      switch (m.getName() + a.length) {
        case "fetchLayout1" -> portal.find(Layout.class, "plid", a[0]);
        case "updateLayout1" -> portal.save(Layout.class, a[0]);
        default -> Beans.NONE;
      }));
    portal.register(LayoutService.class, Beans.proxy(LayoutService.class, (p, m, a) ->
      switch (m.getName() + a.length) {
        // Unlike Liferay, whose addLayout stores the name, title, type, hidden flag and a friendly
        // URL for each locale, this stub keeps only the group, the private flag, the parent, the
        // type settings and the friendly URL of the default locale, and it ignores every other
        // argument.
        case "addLayout14" -> a[11] instanceof Long ? _addLayout(portal, a) : Beans.NONE;
        case "updateLayout17" -> _updateLayout(portal, a, "parentLayoutId", a[3]);
        case "updateLayout4" -> _updateLayout(portal, a, "typeSettings", a[3]);
        default -> Beans.NONE;
      }));
    Map<String, Set<Object>> permissions = new HashMap<>();
    portal.register(ResourcePermissionLocalService.class, Beans.proxy(ResourcePermissionLocalService.class, (p, m, a) ->
      switch (m.getName() + a.length) {
        case "setResourcePermissions6" -> permissions.put(
          _permissionKey(a), new HashSet<>(Arrays.asList((Object[])a[5])));
        case "addResourcePermission6" -> permissions.computeIfAbsent(
          _permissionKey(a), key -> new HashSet<>()).add(a[5]);
        case "hasResourcePermission6" -> a[4] instanceof Long
          ? permissions.getOrDefault(_permissionKey(a), Set.of()).contains(a[5])
          : Beans.NONE;
        default -> Beans.NONE;
      }));
    portal.register(RoleLocalService.class, Beans.proxy(RoleLocalService.class, (p, m, a) ->
      m.getName().equals("getRoles") && a.length == 2 && a[1] instanceof int[] types
        ? portal.rows(Role.class).stream().filter(
            role -> role.getCompanyId() == (Long)a[0] && IntStream.of(types).anyMatch(type -> type == role.getType())
          ).collect(Collectors.toList())
        : Beans.NONE));
    portal.register(JournalArticleService.class, Beans.proxy(JournalArticleService.class, (p, m, a) -> {
      if (!m.getName().equals("addArticle") || a.length != 37) {
        return Beans.NONE;
      }
      ServiceContext serviceContext = (ServiceContext)a[36];
      long id = portal.nextId();
      // Unlike Liferay, which stores the title, content, description and the other arguments of
      // addArticle, this stub keeps only the ids, the group, the company and user from the service
      // context and the structure key, and it requires exactly 37 arguments.
      return portal.add(JournalArticle.class, "id", Beans.map(
        "id", id, "resourcePrimKey", id, "companyId", serviceContext.getCompanyId(),
        "groupId", a[0], "userId", serviceContext.getUserId(),
        "articleId", (Boolean)a[5] ? String.valueOf(id) : a[4], "DDMStructureKey", a[10]));
    }));
  }

  /** The members of a stored model that are not plain getters and setters. */
  static Beans.Call model(Portal portal, Class<?> model, Map<String, Object> values) {
    if (model == JournalArticle.class) {
      return (p, m, a) -> m.getName().equals("getDDMStructure")
        ? portal.find(DDMStructure.class, "structureKey", values.get("DDMStructureKey"))
        : Beans.NONE;
    }
    if (model != Layout.class) {
      return null;
    }
    return (p, m, a) -> switch (m.getName() + a.length) {
      case "getAncestors0" -> {
        List<Layout> ancestors = new ArrayList<>();
        for (Layout layout = (Layout)p; layout.getParentLayoutId() != 0;) {
          layout = portal.find(
            Layout.class, "groupId", layout.getGroupId(), "privateLayout",
            layout.isPrivateLayout(), "layoutId", layout.getParentLayoutId());
          ancestors.add(layout);
        }
        yield ancestors;
      }
      case "getTypeSettingsProperties0" -> {
        UnicodeProperties properties = new UnicodeProperties(true);
        properties.load(GetterUtil.getString(values.get("typeSettings")));
        yield properties;
      }
      case "setTypeSettingsProperties1" -> values.put("typeSettings", a[0].toString());
      // Liferay's getThemeSetting first looks for the key, namespaced by the device argument, in
      // the layout's type settings, and only then falls back to the theme. This stub ignores the
      // device and the type settings and reads only the shared themeSettings map, so a value set
      // on one layout is never returned here.
      case "getThemeSetting2" -> portal.themeSettings.get(a[0]);
      default -> Beans.NONE;
    };
  }

  static JSONObject jsonObject(Map<String, Object> values) {
    return Beans.bean(JSONObject.class, values, (p, m, a) ->
      switch (m.getName() + a.length) {
        case "getString2" -> values.containsKey(a[0]) ? String.valueOf(values.get(a[0])) : a[1];
        case "put2" -> {
          values.put((String)a[0], a[1]);
          yield p;
        }
        default -> Beans.NONE;
      });
  }

  private static Layout _addLayout(Portal portal, Object[] a) {
    ServiceContext serviceContext = (ServiceContext)a[13];
    long layoutId = portal.rows(Layout.class).stream().filter(
      layout -> layout.getGroupId() == (Long)a[0] && layout.isPrivateLayout() == (Boolean)a[1]
    ).mapToLong(Layout::getLayoutId).max().orElse(0) + 1;
    return portal.add(Layout.class, "plid", Beans.map(
      "plid", portal.nextId(), "groupId", a[0], "companyId", serviceContext.getCompanyId(),
      "userId", serviceContext.getUserId(), "layoutId", layoutId, "parentLayoutId", a[2],
      "privateLayout", a[1], "typeSettings", a[9],
      "friendlyURL", ((Map<?, ?>)a[12]).get(LocaleUtil.getDefault())));
  }

  private static Object _current(Class<?> type) {
    return Beans.proxy(type, (p, m, a) -> m.invoke(Portal.current.service(type), a));
  }

  private static Map<Locale, String> _localizationMap(HttpServletRequest request, String name) {
    Map<Locale, String> map = new HashMap<>();
    request.getParameterMap().forEach((parameter, values) -> {
      if (parameter.startsWith(name + "_")) {
        map.put(LocaleUtil.fromLanguageId(parameter.substring(name.length() + 1), false), values[0]);
      }
    });
    return map;
  }

  @SuppressWarnings("unchecked")
  private static boolean _matches(Object criterion, Object bean) {
    Map<String, Object> values = Beans.values(criterion);
    return ((Predicate<Object>)values.get("test")).test(
      Beans.values(bean).get((String)values.get("property")));
  }

  /** Company, resource name, scope, primary key and role of a permission call, as one key. */
  private static String _permissionKey(Object[] a) {
    return Arrays.asList(a).subList(0, 5).toString();
  }

  @SuppressWarnings("unchecked")
  private static Object _restriction(Object proxy, Method method, Object[] a) {
    Predicate<Object> test = switch (method.getName()) {
      case "eq" -> value -> Objects.equals(value, a[1]);
      case "isNotNull" -> Objects::nonNull;
      case "le" -> value -> value != null && ((Comparable<Object>)value).compareTo(a[1]) <= 0;
      default -> null;
    };
    return test == null ? Beans.NONE
      : Beans.bean(Criterion.class, Beans.map("property", a[0], "test", test), null);
  }

  private static String _updateLocalization(String xml, String key, String value, String languageId)
    throws Exception {
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
      new InputSource(new StringReader(GetterUtil.getString(xml,
        "<root available-locales=\"\" default-locale=\"" +
          LocaleUtil.toLanguageId(LocaleUtil.getDefault()) + "\"/>"))));
    Element root = document.getDocumentElement();
    Element element = null;
    for (Element candidate : Portal.elements(root, key)) {
      if (languageId.equals(candidate.getAttribute("language-id"))) {
        element = candidate;
      }
    }
    if (element == null) {
      element = document.createElement(key);
      element.setAttribute("language-id", languageId);
      root.appendChild(element);
    }
    element.setTextContent(value);
    Set<String> locales = new LinkedHashSet<>(
      Arrays.asList(StringUtil.split(root.getAttribute("available-locales"))));
    locales.add(languageId);
    root.setAttribute("available-locales", StringUtil.merge(locales, ","));
    StringWriter writer = new StringWriter();
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    transformer.transform(new DOMSource(document), new StreamResult(writer));
    return writer.toString();
  }

  private static Layout _updateLayout(Portal portal, Object[] a, String field, Object value)
    throws Exception {
    Layout layout = portal.find(
      Layout.class, "groupId", a[0], "privateLayout", a[1], "layoutId", a[2]);
    if (layout == null) {
      throw new NoSuchLayoutException();
    }
    Beans.values(layout).put(field, value);
    return portal.save(Layout.class, layout);
  }
}
