/*
 * Groups components into sections keyed by arbitrary ids and shows only the components of the
 * currently selected sections. add and remove change membership and hide the component until the
 * next show. show hides every component of the previous selection, then shows the members of the
 * new one. Components marked disabled stay hidden until enable. A component may belong to several
 * sections and is shown if any current section holds it.
 */
package com.melrelix.web.view.app;

import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SectionManager {

  private Set<Object>                      currentIds = new HashSet<>();
  private Set<Component>                   disabled   = new HashSet<>();
  private HashMap<Object,Set<Component>>   sections   = new HashMap<>();

  public void add(final Component component,
                  final Object... ids) {
    for (Object id : ids) {
      Set<Component> components = sections.get(id);
      if (components == null) {
        components = new HashSet<>();
        sections.put(id, components);
      }
      components.add(component);
    }
    component.setVisible(false);
  }

  public void remove(final Component component,
                     final Object... ids) {
    for (Object id : ids) {
      Set<Component> components = sections.get(id);
      if (components != null) {
        components.remove(component);
      }
    }
    component.setVisible(false);
  }

  public void disable(final Component component) {
    if (disabled.add(component)) {
      component.setVisible(false);
    }
  }

  public void enable(final Component component) {
    if (disabled.remove(component)) {
      for (Object id : currentIds) {
        // Assumes every current id was registered with add; for an unknown id this set is null.
        if (sections.get(id).contains(component)) {
          component.setVisible(true);
        }
      }
    }
  }

  /**
   * Every non-null id must have been registered with add, because sections.get would otherwise
   * return null. Null entries are skipped, and calling show with no ids hides everything.
   */
  public void show(final Object... ids) {
    for (Object id : currentIds) {
      for (Component component : sections.get(id)) {
        component.setVisible(false);
      }
    }

    currentIds.clear();
    for (Object id : ids) {
      if (id != null) {
        currentIds.add(id);
        for (Component component : sections.get(id)) {
          if (!disabled.contains(component)) {
            component.setVisible(true);
          }
        }
      }
    }
  }

}
