/*
 * Shows the user and server licenses in two tabs of a window laid out by a Vaadin declarative
 * design. The constructor sends one LicenseQuery per tab through getLicense, which returns null
 * and raises an error notification on failure. A missing user license hides its tab, while a
 * missing server license leaves its tab shown but disabled. Each license found is turned by
 * getLicenseTable into a two-column table of bold localised names and HTML values, with text
 * escaped before it goes into HTML-mode labels.
 */
package com.melrelix.web.view.app;

import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.LicenseQuery;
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

import java.util.Iterator;
import java.util.List;

@DesignRoot
public class LicenseWindow extends Windows.Window {

  /**
   * Filled in by Design.read, which binds design components to fields of the same name; these stay
   * null before that call.
   */
  private TabSheet         tabs;
  private VerticalLayout   userLayout;
  private VerticalLayout   serverLayout;

  private CommandConnection connection;

  public LicenseWindow(final CommandConnection connection) {
    super(Localise.format("Licenses"));

    this.connection = connection;

    // Must run before any use of tabs, userLayout or serverLayout below, since it populates them.
    Design.read(this);

    center();
    setDraggable(true);
    setResizable(false);

    TabSheet.Tab tab = tabs.getTab(userLayout);
    tab.setCaption(Localise.format("User"));
    tab.setIcon(FontAwesome.USER);
    License license = getLicense(connection, LicenseQuery.Type.USER);
    if (license != null) {
      userLayout.addComponent(getLicenseTable(license, connection.getUser()));
    } else {
      // Hidden rather than disabled, so a user without a license sees no User tab at all.
      tab.setVisible(false);
    }

    tab = tabs.getTab(serverLayout);
    tab.setCaption(Localise.format("Server"));
    tab.setIcon(FontAwesome.SERVER);
    license = getLicense(connection, LicenseQuery.Type.SERVER);
    if (license != null) {
      serverLayout.addComponent(getLicenseTable(license, null));
    } else {
      // The Server tab stays in the sheet but greyed out when its query fails.
      tab.setEnabled(false);
    }
  }

  /**
   * Adds the license's name/value rows in order with ids 0, 1, 2 and so on. A row named with the
   * localised word for "expired" gets an error-styled value. A row named "Properties" gets a
   * nested table. Every other row gets a plain value label.
   */
  private Table getLicenseTable(final License license, final User user) {
    Table table = new Table();
    table.addContainerProperty("Name", Label.class, null);
    table.addContainerProperty("Value", Component.class, null);
    table.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
    table.setColumnAlignment("Name", Table.Align.RIGHT);
    table.setColumnExpandRatio("Value", 1);
    table.setWidth(100, Unit.PERCENTAGE);
    // A page length of 0 makes the table show all rows at once instead of scrolling.
    table.setPageLength(0);
    table.setEditable(false);

    String name;
    String value;
    int rowId = 0;

    String expired = Localise.format("expired");
    Iterator<List<String>> it = license.toTable().getRows().iterator();
    while (it.hasNext()) {
      List<String> fields = it.next();
      name = fields.get(0);
      value = fields.get(1);
      // Compared with the localised word, so the match relies on toTable producing names in the
      // current locale.
      if (name.equals(expired)) {
        // Values are escaped before createValueLabel turns newlines into br tags. escapeHtml
        // leaves newlines alone, so the tags survive; escaping afterwards would turn them into
        // visible text.
        table.addItem(new Label[]{createNameLabel(name), createValueLabel(escapeHtml(value), true)}, rowId++);
      } else if (!name.equals("Properties")) {
        table.addItem(new Label[]{createNameLabel(name), createValueLabel(escapeHtml(value))}, rowId++);
      } else {
        Table properties = new Table();
        properties.addContainerProperty("Name", Component.class, null);
        properties.addContainerProperty("Value", Component.class, null);
        properties.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        properties.setColumnAlignment("Name", Table.Align.RIGHT);
        properties.setColumnExpandRatio("Value", 1);
        properties.setWidth(100, Unit.PERCENTAGE);
        properties.setPageLength(0);
        properties.setEditable(false);

        int i = 0;
        // Each line becomes one nested row, split at the first ": " only, so "path: a: b" gives
        // name "path" and value "a: b".
        for (String property : value.split("\\n")) {
          String[] data = property.split(": ", 2);
          properties.addItem(new Label[]{createValueLabel(escapeHtml(data[0])), createValueLabel(escapeHtml(data[1]))}, i++);
        }

        // Object[] rather than Label[] because this value cell holds a Table, which the
        // Component-typed Value column accepts.
        table.addItem(new Object[]{createNameLabel(name), properties}, rowId++);
      }
    }

    return table;
  }

  /**
   * Waits for the reply on the connection; the cast assumes a LicenseQuery is always answered by a
   * LicenseQuery.Response. For example, a failed USER query shows "Could not get user license"
   * with the server's message as its description, then returns null.
   */
  private License getLicense(final CommandConnection connection, final LicenseQuery.Type type) {
    LicenseQuery.Response response = (LicenseQuery.Response)connection.sendReceive(new LicenseQuery(type));
    if (!response.getResult().wasSuccess()) {
      Notify.error(Localise.format("Could not get %s license", type.toString().toLowerCase()),
                   escapeHtml(response.getResult().getMessage()));
      return null;
    }

    return response.getLicense();
  }

  /**
   * Escapes the five HTML-special characters so text can go into HTML-mode labels; for example
   * "a<b" becomes "a&lt;b". Null passes through as null.
   */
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
   * Undefined width lets the right-aligned Name column size itself to the bold text.
   */
  static Label createNameLabel(final String name) {
    Label label = new Label("<b>" + Localise.format(name) + "</b>", ContentMode.HTML);
    label.setWidthUndefined();
    return label;
  }

  static Label createValueLabel(final String value) {
    return createValueLabel(value, false);
  }

  /**
   * Each newline becomes a br tag. With error set, the result is wrapped in a span of class
   * Styles.ERROR, so "a\nb" gives "<span class='bc-error'>a<br>b</span>". The value must already
   * be escaped, since it is rendered as HTML.
   */
  static Label createValueLabel(final String value,
                                final boolean error) {
    StringBuilder sb = new StringBuilder();
    if (error) {
      sb.append("<span class='").append(Styles.ERROR).append("'>");
    }
    sb.append(value.replace("\n", "<br>"));
    if (error) {
      sb.append("</span>");
    }
    return new Label(sb.toString(), ContentMode.HTML);
  }

}
