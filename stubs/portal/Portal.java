/*
 * Stand-in for Liferay Portal (not to be had here): it deploys the module's components as the
 * portal's Declarative Services runtime does (from the bundle's OSGI-INF XML), puts ServiceWrapper
 * components around the services they wrap, keeps its data in memory, fires scheduler entries,
 * calls editor config contributors and lists System Settings.
 */
package portal;

import com.liferay.configuration.admin.category.ConfigurationCategory;
import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;
import com.liferay.portal.kernel.editor.configuration.EditorConfigContributor;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.messaging.MessageListener;
import com.liferay.portal.kernel.service.ServiceWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Portal {

  /** The portal whose services the portal's *ServiceUtil classes reach. */
  public static Portal current;

  /** Portal properties, as from portal-ext.properties. */
  public final Properties props = new Properties();

  /** Scheduler entries by listener: {SchedulerEntry, destination name}. */
  public final Map<MessageListener, Object[]> schedulerEntries =
    new LinkedHashMap<>();

  /** Settings of the theme that every page uses. */
  public final Map<String, String> themeSettings = new HashMap<>();

  public Portal() {
    current = this;
    Services.install(this);
  }

  public <T> T service(Class<T> type) {
    return type.cast(_services.get(type));
  }

  void register(Class<?> type, Object service) {
    _services.put(type, service);
  }

  /** Deploys every bundle on the class path that declares components. */
  public void deploy() throws Exception {
    for (URL url : Collections.list(
          getClass().getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
      String header = new Manifest(url.openStream()).getMainAttributes()
        .getValue("Service-Component");
      if (header == null) {
        continue;
      }
      _bundle = Paths.get(url.toURI()).getParent().getParent();
      for (String path : header.split(",")) {
        _deploy(_parse(_bundle.resolve(path)));
      }
    }
  }

  @SuppressWarnings("unchecked")
  public void undeploy() throws Exception {
    Collections.reverse(_components);
    for (Component component : _components) {
      _invoke(component.instance, component.xml.getAttribute("deactivate"), null);
      if (component.provides(ServiceWrapper.class)) {
        ServiceWrapper<Object> wrapper = (ServiceWrapper<Object>)component.instance;
        _services.put(_wrappedType(wrapper), wrapper.getWrappedService());
      }
    }
    _components.clear();
  }

  /** Saves a configuration as System Settings does, and hands it to its components. */
  public void saveConfiguration(String pid, Map<String, Object> values)
    throws Exception {
    _configurations.put(pid, values);
    for (Component component : _components) {
      if (pid.equals(component.xml.getAttribute("configuration-pid"))) {
        // New values are merged into the component's old properties here. Configuration Admin
        // instead hands the modified method the complete new configuration, so in this stub a key
        // left out of a later save keeps its old value.
        component.properties.putAll(values);
        _invoke(
          component.instance, component.xml.getAttribute("modified"),
          component.properties);
      }
    }
  }

  /** Fires every scheduler entry once, as the scheduler does when it is due. */
  public void fireSchedulerEntries() throws Exception {
    // Every entry is fired at once regardless of its trigger, while the portal's scheduler sends
    // each message only when its trigger is due.
    for (Map.Entry<MessageListener, Object[]> entry :
          new ArrayList<>(schedulerEntries.entrySet())) {
      Message message = new Message();
      message.setDestinationName((String)entry.getValue()[1]);
      entry.getKey().receive(message);
    }
  }

  /** The config that the editor of this name gets on a page, from the given one. */
  public JSONObject editorConfig(String editorName, Map<String, Object> config) {
    JSONObject jsonObject = Services.jsonObject(new LinkedHashMap<>(config));
    for (Component component : _components) {
      if (component.provides(EditorConfigContributor.class) &&
          editorName.equals(component.properties.get("editor.name"))) {
        ((EditorConfigContributor)component.instance).populateConfigJSONObject(
          jsonObject, new HashMap<>(), null, null);
      }
    }
    return jsonObject;
  }

  /**
   * System Settings, a line each category: "section > category (icon): configuration [fields]",
   * all labels from the deployed bundle's language keys.
   */
  public List<String> systemSettings() throws Exception {
    List<String> lines = new ArrayList<>();
    ResourceBundle bundle = ResourceBundle.getBundle("content.Language");
    for (Component component : _components) {
      if (!component.provides(ConfigurationCategory.class)) {
        continue;
      }
      ConfigurationCategory category = (ConfigurationCategory)component.instance;
      List<String> configurations = new ArrayList<>();
      for (Path path : Files.list(_bundle.resolve("OSGI-INF/metatype"))
            .collect(Collectors.toList())) {
        Element ocd = elements(_parse(path), "OCD").get(0);
        ExtendedObjectClassDefinition extended = Class.forName(
          ocd.getAttribute("id")).getAnnotation(ExtendedObjectClassDefinition.class);
        if (extended != null &&
            extended.category().equals(category.getCategoryKey())) {
          configurations.add(
            bundle.getString(ocd.getAttribute("name")) + " " +
            elements(ocd, "AD").stream().map(
              ad -> bundle.getString(ad.getAttribute("name"))
            ).collect(Collectors.toList()));
        }
      }
      lines.add(
        category.getCategorySection() + " > " +
        bundle.getString("category." + category.getCategoryKey()) + " (" +
        category.getCategoryIcon() + "): " + String.join(", ", configurations));
    }
    return lines;
  }

  /** Stores a new row of the model, its key under the given name. */
  public <T> T add(Class<T> model, String key, Map<String, Object> row) {
    _keys.put(model, key);
    _table(model).put(row.get(key), new HashMap<>(row));
    return _bean(model, row);
  }

  /** The first stored row of the model that holds these values, or null. */
  public <T> T find(Class<T> model, Object... keysAndValues) {
    Map<String, Object> values = Beans.map(keysAndValues);
    return rows(model).stream().filter(
      bean -> values.entrySet().stream().allMatch(
        entry -> Objects.equals(Beans.values(bean).get(entry.getKey()), entry.getValue()))
    ).findFirst().orElse(null);
  }

  public <T> List<T> rows(Class<T> model) {
    return _table(model).values().stream().map(
      row -> _bean(model, row)
    ).collect(Collectors.toList());
  }

  /** Writes the model's values over its stored row. */
  public <T> T save(Class<T> model, Object bean) {
    return add(model, _keys.get(model), Beans.values(bean));
  }

  long nextId() {
    return ++_counter;
  }

  private <T> T _bean(Class<T> model, Map<String, Object> row) {
    Map<String, Object> values = new HashMap<>(row);
    return Beans.bean(model, values, Services.model(this, model, values));
  }

  @SuppressWarnings("unchecked")
  private void _deploy(Element xml) throws Exception {
    Object instance = Class.forName(
      elements(xml, "implementation").get(0).getAttribute("class")
    ).getDeclaredConstructor().newInstance();
    Map<String, Object> properties = new HashMap<>();
    for (Element property : elements(xml, "property")) {
      properties.put(property.getAttribute("name"), property.getAttribute("value"));
    }
    properties.putAll(
      _configurations.getOrDefault(xml.getAttribute("configuration-pid"), Map.of()));
    // Each reference is bound whether or not a service is registered for it, so a missing one is
    // injected as null. The Declarative Services runtime instead does not activate a component
    // until its mandatory references are satisfied.
    for (Element reference : elements(xml, "reference")) {
      Object service = _services.get(Class.forName(reference.getAttribute("interface")));
      if (reference.hasAttribute("field")) {
        Field field = _member(
          instance.getClass(), reference.getAttribute("field"), Field.class);
        field.setAccessible(true);
        field.set(instance, service);
      }
      else {
        _invoke(instance, reference.getAttribute("bind"), service);
      }
    }
    _invoke(instance, xml.getAttribute("activate"), properties);
    Component component = new Component(
      instance, xml, properties,
      elements(xml, "provide").stream().map(
        provide -> provide.getAttribute("interface")
      ).collect(Collectors.toList()));
    if (component.provides(ServiceWrapper.class)) {
      ServiceWrapper<Object> wrapper = (ServiceWrapper<Object>)instance;
      Class<?> type = _wrappedType(wrapper);
      wrapper.setWrappedService(_services.get(type));
      _services.put(type, wrapper);
    }
    _components.add(component);
  }

  static List<Element> elements(Element parent, String tagName) {
    List<Element> elements = new ArrayList<>();
    NodeList nodeList = parent.getElementsByTagName(tagName);
    for (int i = 0; i < nodeList.getLength(); i++) {
      elements.add((Element)nodeList.item(i));
    }
    return elements;
  }

  private static void _invoke(Object instance, String methodName, Object arg)
    throws Exception {
    if (methodName.isEmpty()) {
      return;
    }
    Method method = _member(instance.getClass(), methodName, Method.class);
    method.setAccessible(true);
    if (method.getParameterCount() == 0) {
      method.invoke(instance);
    }
    else {
      method.invoke(instance, arg);
    }
  }

  private static <M> M _member(Class<?> clazz, String name, Class<M> kind) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      List<Object> members = new ArrayList<>(List.of(c.getDeclaredFields()));
      members.addAll(List.of(c.getDeclaredMethods()));
      for (Object member : members) {
        if (kind.isInstance(member) &&
            ((java.lang.reflect.Member)member).getName().equals(name)) {
          return kind.cast(member);
        }
      }
    }
    throw new IllegalArgumentException(clazz + " has no " + name);
  }

  private static Element _parse(Path path) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
      path.toFile()).getDocumentElement();
  }

  private Map<Object, Map<String, Object>> _table(Class<?> model) {
    return _tables.computeIfAbsent(model, m -> new LinkedHashMap<>());
  }

  private static Class<?> _wrappedType(ServiceWrapper<?> wrapper) throws Exception {
    return wrapper.getClass().getMethod("getWrappedService").getReturnType();
  }

  private record Component(
    Object instance, Element xml, Map<String, Object> properties,
    List<String> interfaces) {

    boolean provides(Class<?> type) {
      return interfaces.contains(type.getName());
    }
  }

  private Path _bundle;
  private final List<Component> _components = new ArrayList<>();
  private final Map<String, Map<String, Object>> _configurations = new HashMap<>();
  private long _counter;
  private final Map<Class<?>, String> _keys = new HashMap<>();
  private final Map<Class<?>, Object> _services = new HashMap<>();
  private final Map<Class<?>, Map<Object, Map<String, Object>>> _tables =
    new HashMap<>();
}
