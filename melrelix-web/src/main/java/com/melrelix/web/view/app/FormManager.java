/*
 * Runs a two-button edit flow over a set of fields. It stores each field's starting value and
 * enabled state, toggles fields read-only, and sets the action and done buttons' captions,
 * visibility and the mode each one triggers. Field value and text changes feed updateButtons.
 * Button clicks change read-only state or revert, then tell ActionListeners which mode the button
 * stood for. Baselines are taken by addField, updateField and every set call, and a baseline copy
 * is made whenever the value is Duplicatable. Fields must be added before reset, which relies on
 * their stored enabled state.
 */
package com.melrelix.web.view.app;

import com.melrelix.core.Duplicatable;
import com.melrelix.core.Identical;
import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.vaadin.ui.Button;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.event.FieldEvents;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractTextField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FormManager
implements
  Property.ValueChangeListener, Button.ClickListener, FieldEvents.TextChangeListener
{
  /**
   * Each mode carries its default caption, which modeLabels can override per instance.
   */
  public static enum Mode
  {
    CREATE ( "Create" ),
    EDIT   ( "Edit"   ),
    DONE   ( "Done"   ),
    UPDATE ( "Update" ),
    DELETE ( "Delete" ),
    RENAME ( "Rename" ),
    REVERT ( "Revert" ),
    CANCEL ( "Cancel" );

    private String label;

    Mode( String label ) { this.label = label; }
    public  String getLabel( ) { return label; }
  }

  public static interface ActionListener
  {
    void performAction( Mode mode );
  }

  private Map<Mode, String>                 modeLabels     = new HashMap<>();

  /**
   * Null only until the constructor's set call.
   */
  private Mode                              formMode       = null;
  /**
   * Kept only in EDIT mode; set forces it true for every other mode.
   */
  private boolean                           editable;

  /**
   * Combined form state: true whenever asked for or whenever the form is not editable.
   */
  private boolean                           readOnly;

  private Button                            actionButton   = null;
  /**
   * actionMode and doneMode record what each button currently triggers; buttonClick reads them.
   */
  private Mode                              actionMode     = Mode.EDIT;

  private Button                            doneButton     = null;
  private Mode                              doneMode       = Mode.DONE;

  /**
   * Its key set is the set of managed fields and the baseline for isChanged and reset.
   */
  private Map<AbstractField, Object>        initialValues  = new HashMap<>();
  /**
   * Enabled state captured at add or update time, restored by reset.
   */
  private Map<AbstractField, Boolean>       enabled        = new HashMap<>();
  /**
   * When this field changes, the done button offers Rename instead of Update.
   */
  private AbstractField                     keyField       = null;
  private AbstractField                     focusField     = null;
  /**
   * Fields here are never toggled by setReadOnly's main loop.
   */
  private Set<AbstractField>                readOnlyFields = new HashSet<>();
  /**
   * These follow the requested flag directly and need not be managed fields.
   */
  private Set<AbstractField>                shadowFields   = new HashSet<>();

  private boolean                           stale          = false;
  private Set<ActionListener>               actionListeners
    = new HashSet<>();


  public FormManager()
  {
    this( false, null, null );
  }


  public FormManager( boolean editable, Button actionButton, Button doneButton )
  {
    this.editable = editable;
    readOnly      = ! editable;

    if ( actionButton != null ) {
      this.actionButton = actionButton;
      actionButton.addClickListener( this );
    }

    if ( doneButton != null ) {
      this.doneButton = doneButton;
      doneButton.addClickListener( this );
    }

    for ( Mode mode : Mode.values())
      modeLabels.put( mode, mode.getLabel());

    set( Mode.EDIT, editable );
  }


  public FormManager update()
  {
    // Re-applies the current mode and re-baselines every field.
    return set( formMode, editable );
  }


  public FormManager set( Mode formMode, boolean editable )
  {
    this.formMode  = formMode;
    // For example, set(CREATE, false) stores editable as true, so the create form opens writable.
    this.editable  = formMode == Mode.EDIT ? editable : true;

    // Current values become the new baseline, so isChanged reports false right after.
    for ( AbstractField field : initialValues.keySet())
      setInitialValue( field, field.getValue());

    setButtons();
    return this;
  }


  public FormManager setLabel( Mode mode )
  {
    return setLabel( mode, mode.getLabel(), true );
  }


  public FormManager setLabel( Mode mode, String label )
  {
    return setLabel( mode, label, true );
  }


  public FormManager setLabel( Mode mode, String label, boolean initButtons )
  {
    modeLabels.put( mode, label );

    // When false, the mode layout is kept and only captions are refreshed from current validity
    // and changes.
    if ( initButtons )
      setButtons();
    else
      updateButtons( isValid(), isChanged());

    return this;
  }


  public Mode getFormMode()
  {
    return formMode;
  }
  public boolean isEditable()
  {
    return editable;
  }
  public void setEditable( boolean editable )
  {
    this.editable = editable;
    setButtons(  );
  }
  public boolean isStale()
  {
    return stale;
  }
  public void setStale( boolean stale )
  {
    this.stale = stale;
  }

  public void reset()
  {
    // Reverts every managed field.
    reset( initialValues.keySet().toArray( new AbstractField[ initialValues.size()]));

    if ( focusField != null && ! focusField.isReadOnly())
      focusField.focus();
  }


  public void reset( AbstractField... fields )
  {
    Object value, initialValue;
    boolean readOnly;

    for ( AbstractField field : fields ) {

      // remove listener to avoid loop with value change event
      field.removeValueChangeListener( this );

      value        = field.getValue();
      initialValue = initialValues.get( field );

      // Null-safe comparison; only fields that differ are written.
      if (( value != null ) ? ! value.equals( initialValue )
          : ( initialValue != null )) {

        readOnly = field.isReadOnly();

        // Read-only fields reject setValue, so the flag is lifted briefly and then restored.
        if ( readOnly )
          field.setReadOnly( false );

        // A copy is set so edits to the field's value leave the baseline object untouched.
        if (( initialValue != null ) && ( initialValue instanceof Duplicatable ))

          field.setValue((( Duplicatable ) initialValue ).duplicate());

        else

          field.setValue( initialValue );

        if ( readOnly )
          field.setReadOnly( true );
      }

      // Precondition: the field was added, otherwise there is no entry to unbox.
      boolean initialEnabled = enabled.get( field );

      if ( field.isEnabled() != initialEnabled )
        field.setEnabled( initialEnabled );

      field.addValueChangeListener( this );
    }

    // After reverting, the buttons return to the layout of the current mode.
    setButtons();
  }


  private void setButtons()
  {
    //  CREATE mode
    //    CANCEL    DONE (CREATE)
    //  UPDATE mode
    //    DONE      (hidden)
    //  EDIT
    //  not editable
    //    (hidden)  (hidden)
    //  editable
    //    EDIT      (hidden)
    if ( formMode == Mode.CREATE ) {

      if ( actionButton != null ) {
        actionButton.setCaption( Localise.format( modeLabels.get( Mode.CANCEL )));
        actionButton.setVisible( true );
        actionMode = Mode.CANCEL;
      }

      if ( doneButton != null ) {
        doneButton.setCaption( Localise.format( modeLabels.get( Mode.CREATE )));
        doneButton.setVisible( true );
        // Done is enabled only while every enabled, visible field validates.
        doneButton.setEnabled( isValid());
        doneMode = Mode.CREATE;
      }

      setReadOnly( ! editable );
    }

    else

      if ( formMode == Mode.UPDATE ) {

        if ( actionButton != null ) {
          actionButton.setCaption( Localise.format( modeLabels.get( Mode.DONE )));
          actionButton.setVisible( true );
          actionMode = Mode.DONE;
        }

        if ( doneButton != null )
          doneButton.setVisible( false );

        setReadOnly( ! editable );
      }

      else

        if ( formMode == Mode.EDIT ) {

          if ( editable ) {

            if ( actionButton != null ) {
              actionButton.setCaption( Localise.format( modeLabels.get( Mode.EDIT )));
              actionButton.setEnabled( true );
              actionButton.setVisible( true );
              actionMode = Mode.EDIT;
            }

            if ( doneButton != null )
              doneButton.setVisible( false );
          }

          else {
            if ( actionButton != null  )
              actionButton.setVisible( false );
            if ( doneButton != null  )
              doneButton.setVisible( false );
          }

          // EDIT mode always returns the fields to read-only, and clicking Edit lifts it.
          setReadOnly( true );
        }
  }


  public void updateButtons( boolean valid, boolean changed )
  {
    // CREATE mode
    if ( formMode == Mode.CREATE ) {
      if ( doneButton != null )
        doneButton.setEnabled( valid );
    }

    else
      // Button will switch to 'revert'
      if ( changed ) {

        if ( actionButton != null ) {
          actionButton.setCaption( Localise.format( modeLabels.get( Mode.REVERT )));
          actionMode = Mode.REVERT;
        }

        if ( doneButton != null ) {

          if ( keyField != null && isChanged( keyField )) {
            doneButton.setCaption( Localise.format( modeLabels.get( Mode.RENAME )));
            doneMode = Mode.RENAME;
          }

          else {
            doneButton.setCaption( Localise.format( modeLabels.get( Mode.UPDATE )));
            doneMode = Mode.UPDATE;
          }

          doneButton.setEnabled( valid );
          doneButton.setVisible( true );
        }
      }

      else {
        if ( actionButton != null ) {
          actionButton.setCaption( Localise.format( modeLabels.get( Mode.DONE )));
          actionMode = Mode.DONE;
        }

        if ( doneButton != null )
          doneButton.setVisible( false );
      }
  }


  public FormManager addField( AbstractField field )
  {
    return addField( field, false );
  }

  public FormManager addField( AbstractField field, boolean isKeyField )
  {
    // Fields start read-only until the form enters an editable state.
    field.setReadOnly( true );
    field.addValueChangeListener( this );
    // Immediate mode sends each value change to the server at once, so the buttons update
    // promptly.
    field.setImmediate( true );

    if ( field instanceof AbstractTextField )
      (( AbstractTextField ) field ).addTextChangeListener( this );

    setInitialValue( field, field.getValue());
    enabled.put( field, field.isEnabled());

    // A later key field replaces an earlier one.
    if ( isKeyField )
      keyField = field;

    return this;
  }


  public FormManager updateField( AbstractField field )
  {
    // Known fields are re-baselined; unknown ones are added, which also makes them read-only.
    if ( initialValues.containsKey( field )) {
      setInitialValue( field, field.getValue());
      enabled.put( field, field.isEnabled());

    } else

      addField( field );

    return this;
  }


  public Object getInitialValue( AbstractField field )
  {
    return initialValues.get( field );
  }


  public FormManager setInitialValue( AbstractField field, Object value )
  {
    if ( value instanceof Duplicatable )
      initialValues.put( field, (( Duplicatable ) value ).duplicate());
    else
      initialValues.put( field, value );

    return this;
  }


  public FormManager setFocusField( AbstractField focusField )
  {
    this.focusField = focusField;
    return this;
  }


  public FormManager addReadOnlyField( AbstractField field )
  {
    readOnlyFields.add( field );
    return this;
  }


  public FormManager addShadowField( AbstractField field )
  {
    shadowFields.add( field );
    return this;
  }


  public boolean isReadOnly()
  {
    return readOnly;
  }

  public FormManager setReadOnly( boolean readOnly )
  {
    // How can a field be editable if the form isn't?
    this.readOnly = readOnly || ! editable;

    for ( AbstractField field : initialValues.keySet())
      if (( ! readOnlyFields.contains( field )) && field.isEnabled())
        if ( field.isReadOnly() != this.readOnly )
          field.setReadOnly( this.readOnly );

    for ( AbstractField field : shadowFields )
      field.setReadOnly( readOnly );

    if ( ! this.readOnly && ( focusField != null ))
      focusField.focus();

    return this;
  }


  public FormManager addActionListener( ActionListener listener )
  {
    actionListeners.add( listener );
    return this;
  }

  public FormManager removeActionListener( ActionListener listener )
  {
    actionListeners.remove( listener );
    return this;
  }

  private void notifyListeners( Mode action )
  {
    // The loop runs over a copy, so listeners may add or remove listeners while being notified.
    for ( ActionListener listener : new CopyOnWriteArraySet<>( actionListeners ))
      listener.performAction( action );
  }


  public void validate() throws Validator.InvalidValueException
  {
    validate( null, null );
  }

  /**
   * Checks every enabled, visible field, keeps going after failures, and throws the last failure.
   * A changed text field is checked against the event text, because its value is not yet updated.
   */
  private void validate( AbstractTextField changedField, String value )
  {
    Validator.InvalidValueException exception = null;

    for ( AbstractField field : initialValues.keySet())

      if (   field.isEnabled()
          && field.isVisible())

        try {
          if ( field != changedField )
            field.validate();
          else
            validateText( changedField, value );
        }

        catch ( Validator.InvalidValueException e ) {
          exception = e;
        }

    if ( exception != null )
      throw exception;
  }

  private void validateText( AbstractTextField field, String value )
  throws Validator.InvalidValueException
  {
    // A null value falls back to the field's current value.
    if ( value == null )
      value = field.getValue();

    // Required-ness is checked here separately, then each validator runs against the same text.
    if ( field.isRequired() && StringUtils.isNullOrEmpty( value ))
        throw new Validator.InvalidValueException( field.getRequiredError());

    for ( Validator validator : field.getValidators())
      validator.validate( value );
  }

  public boolean isValid()
  {
    return isValid( null, null );
  }

  private boolean isValid( AbstractTextField changedField, String value )
  {
    try {
      validate( changedField, value );
      return true;

    } catch ( Validator.InvalidValueException e ) {
      return false;
    }
  }


  public boolean isChanged()
  {
    for ( AbstractField field : initialValues.keySet())
      if ( isChanged( field ))
        return true;

    return false;
  }


  public boolean isChanged( AbstractField field )
  {
    return isChanged( field, field.getValue());
  }


  private boolean isChanged( AbstractField field, Object value )
  {
    Object initialValue = initialValues.get( field );

    // Null equals only a null baseline. Identical values use their own comparison, so "abc"
    // against a null baseline counts as changed.
    if ( value == null )
      return initialValue != null;
    else
      if ( value instanceof Identical )
        return ! (( Identical ) value ).identical( initialValue );
      else
        return ! value.equals( initialValue );
  }


  @Override
  public void buttonClick( Button.ClickEvent event )
  {
    Mode mode = null;

    // The mode is picked by button identity; events from other buttons do nothing.
    if ( event.getButton() == actionButton )
      mode = actionMode;

    else
      if ( event.getButton() == doneButton )
        mode = doneMode;

    if ( mode != null ) {

      // EDIT unlocks the fields and shows Revert or Done; DONE locks them and restores the mode
      // layout; REVERT resets. Any other mode only reaches the listeners.
      switch ( mode ) {

      case EDIT:
        setReadOnly( false );
        updateButtons( isValid(), isChanged());
        break;

      case DONE:
        setReadOnly( true );
        setButtons();
        break;

      case REVERT:
         reset();
      }
      // Listeners hear about the click after the internal handling.
      notifyListeners( mode );
    }
  }


  @Override
  public void textChange( FieldEvents.TextChangeEvent event )
  {
    AbstractTextField field = ( AbstractTextField ) event.getComponent();
    // The field's value does not yet hold the typed text, so the event text stands in for this
    // field only.
    String            value = event.getText();

    boolean changed = isChanged( field, event.getText());

    // Other fields are compared by their current values.
    for ( AbstractField other : initialValues.keySet())
      if ( other != field && isChanged( other ))
        changed = true;

    updateButtons( isValid( field, value ), changed );
  }


  @Override
  public void valueChange( Property.ValueChangeEvent event )
  {
    // A committed value change recomputes validity and changes over all fields.
    updateButtons( isValid(), isChanged());
  }
}
