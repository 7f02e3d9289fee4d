/*
 * Shows a dialog for creating or editing one job condition: a job name, a state or result to match
 * and, for ALL conditions only, an optional maximum age. The constructor binds the fields from the
 * declarative design, configures them by condition type, fills them from an existing condition or
 * from group defaults, and then hands the action and done buttons to a FormManager. getValue
 * rebuilds a Condition from the current field values. performAction calls notifyListeners and
 * closes the window on create or update, and only closes it on revert, cancel or done.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Status;
import com.melrelix.web.view.app.FormManager;
import com.melrelix.web.view.app.data.NameData;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.ui.Button;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.ComboBox;

import java.io.Serializable;

@DesignRoot
public class ConditionWindow extends ValueWindow<Condition> implements FormManager.ActionListener {
    
    /**
     * Used for every type other than ANY, including ALL.
     */
    private static final String WINDOW_TITLE_ALL = Localise.format("Condition"); //$NON-NLS-1$
    private static final String WINDOW_TITLE_ANY = Localise.format("Trigger"); //$NON-NLS-1$

    private NameField jobNameField;
    private ComboBox statusField;
    private com.vaadin.v7.ui.CheckBox expiresField;
    private PeriodField maxAgeField;
    private Button actionButton;
    private Button doneButton;

    /**
     * Fixed by the constructor and passed into every Condition that getValue builds.
     */
    private Condition.Type conditionType = null;
    
    /**
     * Replaced in the constructor by a manager bound to the two buttons, with this window as its
     * action listener.
     */
    private FormManager form = new FormManager();
    
    /**
     * Create mode: there is no condition yet, so the fields start from defaults for the given
     * group.
     */
    public ConditionWindow(Condition.Type conditionType, Name group, NameData data) {
        this(conditionType, null, group, data, true);
    }
    /**
     * Edit mode: the type comes from the condition, and no group is needed because setCondition
     * fills the name.
     */
    public ConditionWindow(Condition condition, NameData data) {
        this(condition.getType(), condition, null, data, false);
    }
    
    private ConditionWindow(Condition.Type conditionType,
            Condition condition, Name group, NameData data, boolean create) {
        super(conditionType == Condition.Type.ANY ? WINDOW_TITLE_ANY : WINDOW_TITLE_ALL);
        this.conditionType = conditionType;

        // Must run before any field is touched, because it creates and binds jobNameField and the
        // other field members from the class's design; until then they are null.
        Design.read(this);

        center();

        setClosable(true);
        setDraggable(true);
        
        jobNameField.setCaption(Localise.format("When")); //$NON-NLS-1$
        jobNameField.setData(data);
        jobNameField.setMode(NameField.Mode.SELECT);
        // ALL conditions accept plain wildcards, while ANY conditions accept recursive ones.
        if (conditionType == Condition.Type.ALL) {
            jobNameField.setWildcards(true);
        } else {
            jobNameField.setWildcardsRecursive(true);
        }
        jobNameField.setType(NameData.Type.JOB);
        jobNameField.setRequired(true);

        statusField.setCaption(Localise.format("Is")); //$NON-NLS-1$
        // Text input is off and null selection is disallowed, so the user can only pick one of the
        // listed values. The list mixes State and Result constants, and getValue tells them apart
        // with instanceof.
        statusField.setTextInputAllowed(false);
        statusField.setNullSelectionAllowed(false);
        statusField.addItem(Status.State.RUNNING);
        statusField.addItem(Status.State.STOPPED);
        statusField.addItem(Status.Result.SUCCESS);
        statusField.addItem(Status.Result.FAILED);
        statusField.addItem(Status.Result.ERROR);
        statusField.addItem(Status.Result.MISSED);
        statusField.addItem(Status.Result.KILLED);
        statusField.addItem(Status.Result.EXCEPTION);
        
        expiresField.setCaption(Localise.format("within")); //$NON-NLS-1$
        expiresField.setVisible(conditionType == Condition.Type.ALL);
        // Ticking the box enables the period, and read-only is cleared so the now-enabled period
        // can be edited.
        expiresField.addValueChangeListener((Property.ValueChangeListener & Serializable)event -> {
                maxAgeField.setEnabled(expiresField.getValue());
                if (maxAgeField.isReadOnly()) {
                    maxAgeField.setReadOnly(false);
                }
        });
        maxAgeField.setCaption(Localise.format("Last")); //$NON-NLS-1$
        maxAgeField.setMinUnit(Period.Unit.MINUTE);
        maxAgeField.setVisible(conditionType == Condition.Type.ALL);
        
        // An existing condition supplies every value; otherwise setGroup sets the name to the
        // group with SUCCESS and no expiry.
        if (condition != null) {
            setCondition(condition);
        } else {
            setGroup(group);
        }

        this.form = new FormManager(true, actionButton, doneButton)
            .addActionListener(this);
        
        form.addField(jobNameField);
        form.addField(statusField);
        form.addField(expiresField);
        form.addField(maxAgeField);

        form.setReadOnly(false);
        // The form runs in UPDATE mode when a condition was passed in and in CREATE mode
        // otherwise.
        form.set(condition != null ? FormManager.Mode.UPDATE : FormManager.Mode.CREATE, true);
        
        jobNameField.focus();
    }

    /**
     * A null condition resets the fields to root-group defaults. A non-null result is shown in
     * preference to the state.
     */
    public void setCondition(Condition condition) {
        if (condition == null) {
            setGroup(Name.ROOT);
            return;
        }

        Name name = condition.getJob();
        jobNameField.setName(name);

        Status.Result result = condition.getResult();
        if (result != null) {
            statusField.setValue(result);
        } else {
            statusField.setValue(condition.getState());
        }

        // The checkbox is ticked only when a max age exists. With no max age the period shows a
        // disabled one-hour placeholder, so ticking the box later enables it at one hour.
        Period maxAge = condition.getMaxAge();
        expiresField.setValue(maxAge != null);
        maxAgeField.setValue(maxAge != null ? maxAge : new Period(1, Period.Unit.HOUR));
        maxAgeField.setEnabled(maxAge != null);
    }
    /**
     * Points the name field at the group as a GROUP-type name and resets status to SUCCESS with
     * expiry off.
     */
    public void setGroup(Name group) {
        jobNameField.setName(group, NameData.Type.GROUP);
        statusField.setValue(Status.Result.SUCCESS);
        expiresField.setValue(false);
        maxAgeField.setValue(new Period(1, Period.Unit.HOUR));
        maxAgeField.setEnabled(false);
    }
    
    @Override
    public Condition getValue() {
        // The period is used only while the box is ticked; if it is unticked the condition gets
        // null even though maxAgeField still holds a value.
        Period period = expiresField.getValue()
            ? maxAgeField.getValue()
            : null;
        Object value = statusField.getValue();
        Condition condition;
        // Exactly one of state and result is set: a chosen Result leaves state null, and anything
        // else is cast to State with result null.
        if (value instanceof Status.Result) {
            condition = new Condition(conditionType, jobNameField.getName(), null, (Status.Result)value, period);
        } else {
            condition = new Condition(conditionType, jobNameField.getName(), (Status.State)value, null, period);
        }
        
        return condition;
    }

    /**
     * Validators are attached only to the job name field; the status and period fields are not
     * checked by them.
     */
    public void addValidator(Validator validator) {
        jobNameField.addValidator(validator);
    }
    
    @SuppressWarnings("nls")
    @Override
    public void performAction(FormManager.Mode action) {
        switch (action) {
            case CREATE :
            case UPDATE :
                notifyListeners();
                close();
                break;
            case REVERT :
            case CANCEL :
            case DONE :
                close();
                break;
            default :
                break;
        }
    }
}
