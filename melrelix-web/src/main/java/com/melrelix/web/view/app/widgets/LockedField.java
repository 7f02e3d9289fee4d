/*
 * Wraps another field with a lock button, so its value can be edited only after the user unlocks
 * it. The wrapped field is read-only while locked, and the button toggles the lock. A change made
 * while unlocked is passed on as this field's value change and locks the field again, so each edit
 * needs its own unlock. setValueField must be called before the layout is built, and before
 * getType, setEnabled or setReadOnly is used.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.StringUtils;
import com.melrelix.web.view.app.VaadinUtils;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.CustomField;

import java.io.Serializable;

public class LockedField<T extends AbstractField> extends CustomField<T>
{
  private VerticalLayout content=null;
  private HorizontalLayout valueLayout;
  private AbstractField<T> valueField;
  private Button lockButton;
  public Label footer=null;
  /**
   * Fields start locked, so a wrapped field starts read-only.
   */
  private boolean locked=true;
  
  public LockedField()
  {
    this(null);
  }
  
  public LockedField(T valueField)
  {
    if (valueField!=null)
      setValueField(valueField);
  }
    
  @Override
  public Class<? extends T> getType()
  {
    // Reports the wrapped field's type, so a value field must already be set.
    return valueField.getType();
  }
  
  protected Component initContent()
  {  
    // Built only once. setFooter, setLocked, setEnabled and setReadOnly call it so that lockButton
    // and footer exist before they are used.
    if (content==null)
    {
      content=new VerticalLayout();
      content.setMargin(false);
      content.setSpacing(false);
        
      valueLayout=new HorizontalLayout();
      valueLayout.setWidth(100,Unit.PERCENTAGE);
      valueField.setWidth(100,Unit.PERCENTAGE);
      valueLayout.addComponent(valueField);
      valueLayout.setExpandRatio(valueField, 1.0f);
      lockButton=new Button();
      lockButton.setIcon(FontAwesome.LOCK);
      lockButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
      lockButton.addStyleName("bc-no-focus");
      lockButton.addClickListener((Button.ClickListener & Serializable)
                                    (event)->
                                    {
                                      setLocked(!locked);
                                    });
      valueLayout.addComponent(lockButton);      
      content.addComponent(valueLayout);
      footer=new Label();
      footer.setStyleName("bc-widget-footer");
      // The footer shows its message as HTML.
      footer.setContentMode(ContentMode.HTML);
      footer.setVisible(false);
      content.addComponent(footer);
    } 
    return content;
  }

  public void setValueField(T valueField)
  {
    this.valueField=valueField;
    valueField.setEnabled(isEnabled());
    valueField.setReadOnly(locked);
    valueField.addValueChangeListener((Property.ValueChangeListener & Serializable)
                                        event->
                                        {
                                          // Changes seen while locked are not forwarded.
                                          if (!locked) 
                                          {
                                            fireValueChange(true);
                                            setLocked(true);
                                          }
                                        });
  }
  
  public void setFooter(String message)
  {
    VaadinUtils.update(UI.getCurrent(),()->
           {
             initContent();
             // A null or empty message hides the footer instead of showing blank text.
             if (!StringUtils.isNullOrEmpty(message))
             {
               footer.setValue(message);
               footer.setVisible(true);
             }
             else
               footer.setVisible(false);
           }); 
  }
  
  public boolean isLocked()
  {
    return locked;
  }
  
  public void setLocked(boolean locked)
  {
    if (this.locked!=locked)
    {
      this.locked=locked;
      valueField.setReadOnly(locked);
      initContent();
      lockButton.setIcon(locked?FontAwesome.LOCK:FontAwesome.UNLOCK);
    }
  }
  
  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    valueField.setEnabled(enabled);
    initContent();
    lockButton.setEnabled(enabled);
  }
  
  @Override
  public void setReadOnly(boolean readOnly)
  {
    super.setReadOnly(readOnly);
    // While locked, the wrapped field stays read-only whatever readOnly is; when unlocked it
    // follows readOnly. The lock button is disabled whenever this field is read-only.
    valueField.setReadOnly(locked?locked:readOnly);
    initContent();
    lockButton.setEnabled(!readOnly);
  }
}
