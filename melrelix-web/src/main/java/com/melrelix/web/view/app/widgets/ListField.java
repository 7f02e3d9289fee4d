/*
 * Declares adding one value or a collection to a list-style field, each returning a boolean.
 */
package com.melrelix.web.view.app.widgets;

import java.util.Collection;

public interface ListField<T>
{ 
  public boolean add(T object);
  public boolean addAll(Collection<T> objects);
}
