/*
 * Stand-in for Liferay Portal (not to be had here): the portal's models and services as
 * java.lang.reflect.Proxy objects. Models keep their values in a map, read and written by their
 * getters and setters; a Call answers the other members, and any member it does not answer throws.
 */
package portal;

import java.beans.Introspector;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class Beans implements InvocationHandler {

  /** What a Call returns for a member it does not answer. */
  public static final Object NONE = new Object();

  public interface Call {
    Object call(Object proxy, Method method, Object[] args) throws Throwable;
  }

  public static <T> T proxy(Class<T> type, Call call) {
    return bean(type, null, call);
  }

  public static <T> T bean(Class<T> type, Map<String, Object> values, Call call) {
    return type.cast(
      Proxy.newProxyInstance(
        Beans.class.getClassLoader(),
        new Class<?>[] {type},
        new Beans(type, values, call)
      )
    );
  }

  public static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String)keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  public static Map<String, Object> values(Object bean) {
    return ((Beans)Proxy.getInvocationHandler(bean))._values;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable {
    Object[] a = args == null ? new Object[0] : args;
    String name = method.getName();
    switch (name + a.length) {
      case "equals1":
        return proxy == a[0];
      case "hashCode0":
        return System.identityHashCode(proxy);
      case "toString0":
        return _type.getSimpleName() + (_values == null ? "" : _values);
    }
    try {
      Object result = _call == null ? NONE : _call.call(proxy, method, a);
      if (result != NONE) {
        return result;
      }
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
    if (_values != null && name.startsWith("set") && a.length == 1) {
      _values.put(Introspector.decapitalize(name.substring(3)), a[0]);
      return null;
    }
    if (_values != null && name.matches("(get|is)[A-Z].*")) {
      Object value = _values.get(
        Introspector.decapitalize(name.substring(name.startsWith("is") ? 2 : 3))
      );
      Class<?> type = method.getReturnType();
      return value == null && type.isPrimitive()
        ? Array.get(Array.newInstance(type, 1), 0)
        : value;
    }
    throw new UnsupportedOperationException(method.toString());
  }

  private Beans(Class<?> type, Map<String, Object> values, Call call) {
    _type = type;
    _values = values;
    _call = call;
  }

  private final Call _call;
  private final Class<?> _type;
  private final Map<String, Object> _values;
}
