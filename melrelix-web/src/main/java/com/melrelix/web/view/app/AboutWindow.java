/*
 * Builds the About window, which has a details tab, a hidden terms tab and a credits tab.
 * Design.read binds the tab sheet and its three layouts from the class's declarative design, and
 * the constructor then fills the details and credits tabs. Both tabs use the nested Table helper.
 * It wraps a legacy two-column table whose name column sits right-aligned and whose value column
 * takes the remaining width. A credit's name and license become new-window links when URLs exist,
 * otherwise plain labels.
 */
package com.melrelix.web.view.app;

import com.melrelix.core.Credit;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.web.Windows;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.GenericFontIcon;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.declarative.Design;

import java.net.URL;

import org.apache.logging.log4j.Logger;

@DesignRoot
public class AboutWindow extends Windows.Window
{
  static final                Logger            logger = LogUtils.getLogger( AboutWindow.class );
  /**
   * Evaluated once when the class loads, not per window.
   */
  private static final String WINDOW_TITLE           = Localise.format( "About" );

  /**
   * These four fields are assigned by Design.read from the declarative design, so they are null
   * until it runs.
   */
  private TabSheet              tabs;
  private VerticalLayout        detailsLayout;
  private VerticalLayout        termsLayout;
  private VerticalLayout        creditsLayout;
  private CommandConnection     connection;


  public AboutWindow( URL vendorUrl )
  {
    // Same window with no command connection.
    this( vendorUrl, null );
  }

  public AboutWindow( URL vendorUrl, CommandConnection connection )
  {
    super( WINDOW_TITLE );

    this.connection = connection;

    // Must run before any use of tabs or the layouts below, which it supplies.
    Design.read( this );
    center();

    setDraggable( true );
    setResizable( false );

    // details tab
    TabSheet.Tab tab = tabs.getTab( detailsLayout );
    tab.setCaption( Localise.format( "MelreLix" ));
    tab.setIcon( new GenericFontIcon( "icomoon", 0xE900 ));
    detailsLayout.addComponent( getDetails().getTable());
    Label copyright = new Label( Program.getCopyright(), ContentMode.HTML );
    copyright.setWidth( 100, Sizeable.Unit.PERCENTAGE );
    copyright.addStyleName( "bc-copyright" );
    copyright.addStyleName( "bc-text-center" );
    detailsLayout.addComponent( copyright );

    // terms tab
    tab = tabs.getTab( termsLayout );
    tab.setCaption( Localise.format( "Terms of Service" ));
    tab.setIcon( FontAwesome.GAVEL );
    // The terms tab stays in the sheet but is hidden, and nothing is added to termsLayout here.
    tab.setVisible( false );

    // credits tab
    tab = tabs.getTab( creditsLayout );
    tab.setCaption( Localise.format( "Credits" ));
    tab.setIcon( FontAwesome.BULLHORN );
    creditsLayout.addComponent( getCredits().getTable());
  }


  /**
   * Three rows: program name with version, OS name, architecture and version, then Java version
   * and vendor.
   */
  private Table getDetails()
  {
    Table table = new Table();

    // Goes through the String overload, so the program name is localised as a row label.
    table.addRow( Program.getName(), Program.getVersion().toString());

    table.addRow( "OS", String.format( "%s %s %s",
       Program.getOsName(), Program.getOsArch(), Program.getOsVersion()));

    // Values come from the standard JVM system properties.
    table.addRow( "Java",
      String.format( "%s %s", System.getProperty( "java.version" ), System.getProperty( "java.vendor" )));

    return table;
  }


  private Table getCredits()
  {
    Table   table = new Table();
    Object  o;
    Object  license;
    String  url;

    // One row per credit, in the order Program.getCredits returns them.
    for ( Credit credit : Program.getCredits()) {

      url = credit.getNameURL();

      if ( ! StringUtils.isNullOrEmpty( url )) {
        // Opens in a new browser window; without a URL the name is a plain label, bold either way.
        o = new Link( credit.getName(), new ExternalResource( url ));
        ((Link) o).setTargetName( "_blank" );
      }

      else

        o = new Label( credit.getName());

      ((Component) o).setStyleName( "bc-text-bold" );

      // The url variable is reused for the license target. Bundled license text wins as a relative
      // path, so "x.txt" becomes "docs/x.txt"; otherwise the external license URL is used.
      url = credit.getLicenseText();

      if ( ! StringUtils.isNullOrEmpty( url ))
        url = "docs/" + url;
      else
        url = credit.getLicenseURL();

      // With neither a text file nor a URL, the license name is shown as a plain label.
      if ( ! StringUtils.isNullOrEmpty( url ))
      {
        license = new Link( credit.getLicense(), new ExternalResource( url ));
        ((Link) license).setTargetName( "_blank" );
      }

      else

        license = new Label( credit.getLicense());

      table.addRow( (Component) o, (Component) license );
    }

    return table;
  }


  // Table with two columns - the first is the name or item, the second is the value.
  // Automatically localises the item names.
  private static class Table
  {
    private com.vaadin.v7.ui.Table table;
    /**
     * Each row's item id is the next integer from 0, so rows are never merged.
     */
    private int                  rowId = 0;

    public Table()
    {
      table = new com.vaadin.v7.ui.Table();

      // Both columns hold components, with null as the default cell.
      table.addContainerProperty( "Name",  Component.class, null );
      table.addContainerProperty( "Value", Component.class, null );

      table.setColumnHeaderMode( com.vaadin.v7.ui.Table.ColumnHeaderMode.HIDDEN );
      table.setColumnAlignment( "Name", com.vaadin.v7.ui.Table.Align.RIGHT );
      table.setColumnExpandRatio( "Value", 1 );
      table.setWidth( 100, Sizeable.Unit.PERCENTAGE );
      // Ten rows are shown before the table scrolls.
      table.setPageLength( 10 );
      table.setEditable( false );
    }


    public Table addRow( String name, String value )
    {
      // Only the name is localised; the value is shown as given.
      Label nameLabel = new Label( Localise.format( name ));
      nameLabel.setStyleName( "bc-text-bold" );
      // Cells are passed in column order: name, then value.
      table.addItem( new Label[] { nameLabel, new Label( value )}, rowId++ );
      return this;
    }


    public Table addRow( Component name, Component value )
    {
      // The component overload localises nothing; the caller builds both cells.
      table.addItem( new Object[] { name, value }, rowId++ );
      return this;
    }


    public Component getTable()
    {
      return table;
    }
  }
}
