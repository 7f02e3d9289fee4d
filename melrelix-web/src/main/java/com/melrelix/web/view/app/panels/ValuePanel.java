/*
 * Base layout for panels that show either a placeholder or a value view, switched by setEmpty, and
 * that send command messages over the NameData connection. Subclasses put the two views in place
 * with setEmptyComponent and setValueComponent, and need setData before executeCommand can reach
 * the server. The field helpers lift read-only only for the length of one programmatic write, so
 * display-only fields can still be filled.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Result;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.web.view.app.Notify;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.widgets.ListField;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.ui.AbstractSelect;

import java.util.Arrays;
import java.util.Collection;

import org.apache.logging.log4j.Logger;

@DesignRoot
public abstract class ValuePanel extends VerticalLayout implements NamedPanel
{
   /**
    * Shared logger; executeCommand uses it when no connection is set.
    */
   static final Logger logger = LogUtils.getLogger(ValuePanel.class);
   protected NameData data = null;
   /**
    * Starts true, so the placeholder shows until a subclass calls setEmpty(false).
    */
   private boolean empty = true;
   private VerticalLayout emptyContainer;
   private VerticalLayout valueContainer;
   
   protected ValuePanel()
   {
      // Binds the two containers from the design before their visibility is set.
      Design.read(this);
      emptyContainer.setVisible(empty);
      valueContainer.setVisible(!empty);
   }
   
   protected void setData(NameData data)
   {
      this.data = data;
   }
   
   protected void setValueComponent(Component component)
   {
      // Holds at most one component; null leaves the container empty, and ratio 1 lets the
      // component fill the space.
      valueContainer.removeAllComponents();
      if(component != null)
      {
         valueContainer.addComponent(component);
         valueContainer.setExpandRatio(component, 1.0f);
      }
   }
   
   protected void setEmptyComponent(Component component)
   {
      emptyContainer.removeAllComponents();
      if(component != null)
      {
         emptyContainer.addComponent(component);
         emptyContainer.setExpandRatio(component, 1.0f);
      }
   }
   
   public boolean isEmpty()
   {
      return empty;
   }
   
   public void setEmpty(boolean empty)
   {
      // Visibility changes only when the state actually changes.
      if(this.empty != empty)
      {
         this.empty = empty;
         emptyContainer.setVisible(empty);
         valueContainer.setVisible(!empty);
      }
   }
   
   protected ResultMessage executeCommand(CommandMessage command)
   {
      // Failures are shown to the user by default.
      return executeCommand(command, true);
   }
   
   protected ResultMessage executeCommand(CommandMessage command, boolean displayError)
   {
      Object response;
      // Without data, nothing is sent and a local failed Result with a localised message is built
      // instead.
      if(data != null)
      {
         response = data.getConnection().sendReceive(command);
      }
      else
      {
         logger.error("command connection not defined");
         response = new Result(false, Localise.format("Command connection not defined"));
      }
      
      // A failed result raises an error notification only when displayError is true; the response
      // is returned either way.
      if(displayError && !((ResultMessage)response).getResult().wasSuccess())
      {
         Notify.error(((ResultMessage)response).getResult().getMessage());
      }
      return (ResultMessage)response;
   }
   
   protected void clearValue(AbstractField field)
   {
      // Read-only fields reject writes, so the flag is lifted, the field written, then the flag
      // restored.
      boolean readOnly = field.isReadOnly();
      if(readOnly)
      {
         field.setReadOnly(false);
      }
      field.clear();
      if(readOnly)
      {
         field.setReadOnly(true);
      }
   }
   
   protected void select(AbstractSelect field, Object... value)
   {
      boolean readOnly = field.isReadOnly();
      if(readOnly)
      {
         field.setReadOnly(false);
      }
      // Multi-select takes all values as a list; single-select takes the first or null. For
      // example, "a","b" on a single select sets "a".
      if(field.isMultiSelect())
      {
         field.setValue(Arrays.asList(value));
      }
      else if(value.length > 0)
      {
         field.setValue(value[0]);
      }
      else
      {
         field.setValue(null);
      }
      if(readOnly)
      {
         field.setReadOnly(true);
      }
   }
   
   protected void setValue(AbstractField field, Object value)
   {
      boolean readOnly = field.isReadOnly();
      if(readOnly)
      {
         field.setReadOnly(false);
      }
      field.setValue(value);
      if(readOnly)
      {
         field.setReadOnly(true);
      }
   }
   
   protected <T extends AbstractField & ListField> void setValue(T field, Collection values)
   {
      boolean readOnly = field.isReadOnly();
      if(readOnly)
      {
         field.setReadOnly(false);
      }
      // Clearing before addAll replaces the contents instead of appending to them.
      field.clear();
      field.addAll(values);
      if(readOnly)
      {
         field.setReadOnly(true);
      }
   }
   
   protected <T extends AbstractField & ListField> void addValue(T field, Object value)
   {
      boolean readOnly = field.isReadOnly();
      if(readOnly)
      {
         field.setReadOnly(false);
      }
      // Appends one value and keeps the existing entries.
      field.add(value);
      if(readOnly)
      {
         field.setReadOnly(true);
      }
   }
}
