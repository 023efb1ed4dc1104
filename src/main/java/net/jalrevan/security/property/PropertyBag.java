package net.jalrevan.security.property;

import java.util.Map;

/**
 * The interface declaring the methods to be implemented by classes providing storage
 * for named properties.
 *
 *
 */
public interface PropertyBag extends Map<Object, Object>{
  /**
   * Puts a parameter and its value in the PropertyBag.
   *
   * @param name
   * @param value
   */
  void setAttribute(String name, Object value);

  /**
   * Returns the value of the given attribute name.
   *
   * @param name  the parameter to fetch value for
   *
   * @return the value of the attribute.
   */
  Object getAttribute(String name);

  /**
   * Returns an object containing the names of all the parameters
   * (Strings) themselves.
   *
   * @return the parameter names
   */
  Object[] getParameterNames();

  /**
   * This is the initialisation method.
   */
  void load();
}
