/*
 * Shows a JobFlow widget for the shared NameData, with a "No job selected" label until the first
 * job is selected. setData hands the data to both the base panel and the widget, then registers a
 * listener that leaves the empty state as soon as a selected name is a job. That listener removes
 * itself after its first hit, so later selections do not reach it. Each call to setData registers
 * its own listener.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.widgets.JobFlow;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Label;

//----------------------------------------------------------------------
@SuppressWarnings("serial")
public class JobFlowPanel extends ValuePanel
//----------------------------------------------------------------------
{

  //--------------------------------------------------------------------
  // Constants
  //--------------------------------------------------------------------

  public static final String NAME = "jobFlow";

  //--------------------------------------------------------------------
  // Attributes
  //--------------------------------------------------------------------

  private JobFlow flowWidget = new JobFlow();

  //--------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------

  public JobFlowPanel()
  //------------------------------------------------------
  {
    setCaption(Localise.format("Job Flow"));
    setIcon(FontAwesome.SITEMAP);
    setEmptyComponent(new Label(Localise.format("No job selected.")));

    // The widget fills the value area the base panel gives it.
    flowWidget.setSizeFull();
    setValueComponent(flowWidget);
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

  @Override
  public void setData(final NameData data)
  //------------------------------------------------------
  {
    // The base panel takes the data first, so it holds it before the widget and listener use it.
    super.setData(data);
    flowWidget.setData(data);
    // Listen until a job is found
    data.addListener(new NameData.SelectListener()
    //++++++++++++++++++++++++++++++++++++++++++++++++++++
    {

      @Override
      public void nameSelected(Name name)
      //+++++++++++++++++++++++++++++++++++++
      {
        // Names that are not jobs leave the panel empty and keep the listener registered, so it
        // keeps waiting.
        if (data.isJob(name)) {
          JobFlowPanel.this.setEmpty(false);
          // Here this is the anonymous listener rather than the panel, so only this listener is
          // unregistered.
          data.removeListener(this);
        }
      }

    });

  }

}
