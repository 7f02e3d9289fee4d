/*
 * Shows the user and server usage limits in two tabs of a declarative-design window, with the same
 * flow as the license window. It sends one LimitQuery per tab through getLimit. A failed query
 * hides the User tab or disables the Server tab; otherwise the tab gets a name/value table from
 * getLimitTable. Each limit row shows current use against its maximum as formatted by
 * Limit.format.
 */
package com.melrelix.web.view.app;

import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.web.Windows;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.ui.Table;

import java.util.Date;

@DesignRoot
public class LimitsWindow extends Windows.Window {

  private TabSheet       tabs;
  private VerticalLayout userLayout;
  private VerticalLayout serverLayout;

  public LimitsWindow(final CommandConnection connection) {
    super(Localise.format("Limits"));

    // Binds tabs, userLayout and serverLayout by field name; they are null until this call.
    Design.read(this);

    center();
    setDraggable(true);
    setResizable(false);

    TabSheet.Tab tab = tabs.getTab(userLayout);
    tab.setCaption(Localise.format("User"));
    tab.setIcon(FontAwesome.USER);
    Limit limit = getLimit(connection, LimitQuery.Type.USER);
    if (limit != null) {
      // Only the user tab passes a User, which adds a Username row at the top of its table.
      userLayout.addComponent(getLimitTable(limit, connection.getUser()));
    } else {
      tab.setVisible(false);
    }

    tab = tabs.getTab(serverLayout);
    tab.setCaption(Localise.format("Server"));
    tab.setIcon(FontAwesome.SERVER);
    limit = getLimit(connection, LimitQuery.Type.SERVER);
    if (limit != null) {
      serverLayout.addComponent(getLimitTable(limit, null));
    } else {
      tab.setEnabled(false);
    }
  }

  /**
   * Rows are numbered from 0 in the order added. With a user, the Username row is 0 and the three
   * limit rows are 1 to 3; without one, the limit rows start at 0. Value cells are plain-text
   * labels, so their text needs no escaping.
   */
  private Table getLimitTable(final Limit limit, final User user) {
    Table table = new Table();
    table.addContainerProperty("Name", Label.class, null);
    table.addContainerProperty("Value", Component.class, null);
    table.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
    table.setColumnAlignment("Name", Table.Align.RIGHT);
    table.setColumnExpandRatio("Value", 1);
    table.setWidth(100, Unit.PERCENTAGE);
    table.setPageLength(0);
    table.setEditable(false);

    int rowId = 0;
    if (user != null) {
      table.addItem(new Label[]{createNameLabel("Username"), new Label(user.getName())}, rowId++);
    }
    table.addItem(new Label[]{createNameLabel("maxCalendars"),
                              new Label(Limit.format(limit.getCalendars(), limit.getMaxCalendars()))},
                  rowId++);
    table.addItem(new Label[]{createNameLabel("maxJobs"),
                              new Label(Limit.format(limit.getJobs(), limit.getMaxJobs()))},
                  rowId++);
    table.addItem(new Label[]{createNameLabel("maxExecutions"),
                              new Label(Limit.format(limit.getExecutions(), limit.getMaxExecutions()))},
                  rowId++);
    // The reset-time row appears only when hasLimits is true. Date reads getExecutionsEpoch as
    // milliseconds since the epoch, and Date.toString prints it in the server JVM's default time
    // zone.
    if (limit.hasLimits()) {
      table.addItem(new Label[]{createNameLabel("Jobs/day resets"),
                                new Label(new Date(limit.getExecutionsEpoch()).toString())},
                    rowId++);
    }

    return table;
  }

  /**
   * On a failed response, shows an error such as "Could not get server limits" and returns null.
   * The cast assumes a LimitQuery is always answered by a LimitQuery.Response.
   */
  private Limit getLimit(final CommandConnection connection, final LimitQuery.Type type) {
    LimitQuery.Response response = (LimitQuery.Response)connection.sendReceive(new LimitQuery(type));
    if (!response.getResult().wasSuccess()) {
      Notify.error(Localise.format("Could not get %s limits",
                                   type.toString().toLowerCase()),
                   escapeHtml(response.getResult().getMessage()));
      return null;
    }

    return response.getLimit();
  }

  private static String escapeHtml(final String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;");  break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Bold localised name in an HTML label, with undefined width so the right-aligned Name column
   * fits its text.
   */
  static Label createNameLabel(final String name) {
    Label label = new Label("<b>" + Localise.format(name) + "</b>", ContentMode.HTML);
    label.setWidthUndefined();
    return label;
  }

}
