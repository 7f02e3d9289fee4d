/*
 * Shows read-only details of one messaging connection picked in the settings panel, switching
 * between an empty-message layer and a form layer. The constructor binds the design fields,
 * captions them and registers them with a FormManager that is then kept read-only. setValue
 * briefly lifts read-only to fill the fields, then picks the layer to show. connectionSelected is
 * the listener entry point that forwards each selection to setValue, and a null selection returns
 * the panel to the empty layer.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.core.Localise;
import com.melrelix.core.TimeUtils;
import com.melrelix.messaging.message.Connection;
import com.melrelix.web.view.app.FormManager;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.TextField;

//----------------------------------------------------------------------
@DesignRoot
@SuppressWarnings("serial")
public class ConnectionPanel extends AbstractPanel
  implements SettingsPanel.SelectListener
//----------------------------------------------------------------------
{

  //--------------------------------------------------------------------
  // Constants
  //--------------------------------------------------------------------

  public static final String NAME = "connections";

  //--------------------------------------------------------------------
  // Attributes
  //--------------------------------------------------------------------

  private FormManager form = new FormManager();
  // Page
  private Layout     emptyLayer;
  private Label      emptyMessage;

  private Layout     contentLayer;

  private TextField  userField;
  private TextField  timeField;
  private TextField  hostField;
  private TextField  osField;
  private TextField  javaField;
  private TextField  versionField;
  private TextField  idField;
  private CheckBox   sshField;

  //--------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------

  public ConnectionPanel()
  //------------------------------------------------------
  {
    // Design.read fills the layout and field members from the declarative design by name, so it
    // must run before any of them is used below.
    Design.read(this);
    setCaption(Localise.format("Connection"));
    setIcon(FontAwesome.EXCHANGE);
    addLayer(emptyLayer);
    emptyMessage.setValue(Localise.format("Select a connection using the settings panel."));
    addLayer(contentLayer);

    userField.setCaption(Localise.format("User"));
    timeField.setCaption(Localise.format("Connected"));
    hostField.setCaption(Localise.format("Host"));
    osField.setCaption(Localise.format("OS"));
    javaField.setCaption(Localise.format("Java"));
    versionField.setCaption(Localise.format("Version"));
    idField.setCaption(Localise.format("Id"));
    sshField.setCaption(Localise.format("SSH"));

    // Replaces the FormManager created at declaration, so the fields are registered with this
    // instance only.
    form = new FormManager(true, null, null);
    form.addField(userField);
    form.addField(timeField);
    form.addField(hostField);
    form.addField(osField);
    form.addField(javaField);
    form.addField(versionField);
    form.addField(idField);
    form.addField(sshField);
    // The form stays read-only so the user cannot edit connection details; setValue has to lift
    // this before writing values.
    form.setReadOnly(true);

    // Starts on the empty layer until a connection is selected.
    setValue(null);
  }

  //--------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------

  @Override
  public String getName()
  //------------------------------------------------------
  {
    return NAME;
  }

  //--------------------------------------------------------------------

  private void setValue(Connection connection)
  //------------------------------------------------------
  {
    // A null connection only switches to the empty layer; the fields keep whatever values they
    // held before.
    if (connection == null) {
      showLayer(emptyLayer);
      return;
    }
    // Vaadin 7 fields reject setValue while read-only, so read-only is lifted for the writes and
    // restored afterwards.
    form.setReadOnly(false);
    userField.setValue(connection.getClientUserName());
    timeField.setValue(TimeUtils.format(connection.getUpdateTime()));
    hostField.setValue(connection.getClientAddress().split(":")[0]);
    osField.setValue(connection.getOS());
    javaField.setValue(connection.getJava());
    versionField.setValue(Localise.format("%s - %s", connection.getClientName(), connection.getClientVersion()));
    // Only agent connections show the SSH box, unticked for AGENT and ticked for AGENT_SSH; SERVER
    // and any other type hide it.
    switch (connection.getClientType()) {
      case AGENT:
        sshField.setValue(false);
        sshField.setVisible(true);
        break;
      case AGENT_SSH:
        sshField.setValue(true);
        sshField.setVisible(true);
        break;
      case SERVER:
        sshField.setVisible(false);
        break;
      default:
        sshField.setVisible(false);
    }
    idField.setValue(connection.getId());
    // Read-only is restored before the form layer is shown.
    form.setReadOnly(true);
    showLayer(contentLayer);
  }

  /*==================================================================*/
  /* SettingsPanel.SelectListener                                     */
  /*==================================================================*/

  @Override
  public void connectionSelected(Connection connection)
  //------------------------------------------------------
  {
    setValue(connection);
  }

}
