/*
 * Edits a ConditionList as a stack of per-condition rows followed by a trailing create row that
 * turns new entries into conditions. Each added condition gets a ConditionField with a delete
 * action. The fields list and the ConditionList are kept in step, because valueChange writes a
 * row's edit back at that row's index. Job names dragged onto the create row also become
 * conditions. A single validator is shared by all rows, and its type and self name are changed
 * through setConditionType and setSelf.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Status;
import com.melrelix.web.ui.DragAndDrop;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.validators.ConditionValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.CustomField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class ConditionsField extends CustomField<ConditionList> implements
        ListField<Condition> {

    /**
     * Used only to report conditions still left in the list after every row was removed.
     */
    static final Logger logger = LogUtils.getLogger(ConditionsField.class);
    
    /**
     * Rule key under which the drop target holds the current self name.
     */
    private static final String RULE_VALUE = "value";

    /**
     * Rows in the same order as the conditions; valueChange assumes index i here matches index i
     * in the ConditionList.
     */
    private List<ConditionField> fields = new ArrayList<>();
    private CssLayout content = null;
    private ConditionField createField;
    private DragAndDrop.DropTarget<ConditionField> createFieldTarget;
    private NameData data = null;
    private Condition.Type conditionType = Condition.Type.ANY;
    /**
     * One shared instance, so setConditionType and setSelf reach the create row and every row that
     * has been added.
     */
    private ConditionValidator validator = new ConditionValidator(conditionType);
 
    public ConditionsField() {
        // Sets the empty list directly, because the overridden setValue starts with removeAll,
        // which reads the list that has not been set yet.
        super.setValue(new ConditionList());
        initContent();
    }

    @Override
    public Class<? extends ConditionList> getType() {
        return ConditionList.class;
    }
    
    /**
     * Builds the layout only once; later calls return the same layout. The create row is added
     * first, and rows are later inserted in front of it.
     */
    public Component initContent() {
        if (content == null) {
            content = new CssLayout();
            content.addStyleName("bc-conditions-field");
            content.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
            
            createField = new ConditionField(conditionType);
            createField.setData(data);
            createField.setAction(Action.ADD);
            createField.setReadOnly(false);
            createField.addValidator(validator);
            createField.setValidationVisible(false);
            createField.addActionListener((Button.ClickListener & Serializable)event -> {
                createField.click();
            });
            // A value entered in the create row becomes a new condition row, and the create row is
            // then emptied for the next entry.
            createField.addValueChangeListener((Property.ValueChangeListener & Serializable)event -> {
                Condition condition = createField.getValue();
                add(condition);
                clearCreate();
            });
            content.addComponent(createField);
            
            createFieldTarget = DragAndDrop.getDropTarget(createField);
            createFieldTarget.addType(Name.class);
            createFieldTarget.addRule(NameData.Type.CALENDAR.toString(), Boolean.FALSE.toString());
            // A dropped name becomes a condition with no state and no max age. Ctrl or Meta makes
            // it FAILED, and otherwise it is SUCCESS. A dropped group is widened with a wildcard:
            // for ANY, Shift gives "**" and no Shift gives "*", and for ALL it is always "*".
            createFieldTarget.setListener((payload, event) -> {
                Name name = (Name)payload;
                // Calls into data, so setData must have been called before anything is dropped.
                boolean group = data.isGroup(name);
                Status.Result result = event.isCtrlKey() || event.isMetaKey() ? Status.Result.FAILED : Status.Result.SUCCESS;
                if (conditionType == Condition.Type.ANY) {
                    if (group) {
                        name = Name.parse(name, event.isShiftKey() ? "**" : "*");
                    }
                } else {
                    if (group) {
                        name = Name.parse(name, "*");
                    }
                }
                Condition condition = new Condition(conditionType, name, null, result, null);
                add(condition);
            });
        }
        
        return content;
    }

    /**
     * Only the create row and the validator take the new type; rows that already exist keep
     * theirs.
     */
    public void setConditionType(Condition.Type conditionType) {
        this.conditionType = conditionType;
        createField.setConditionType(conditionType);
        validator.setType(conditionType);
    }
    public Condition.Type getConditionType() {
        return conditionType;
    }
    
    public void setData(NameData data) {
        this.data = data;
        createField.setData(data);
    }
    public void setDefaultGroup(Name group) {
        createField.setDefaultGroup(group);
    }
    
    /**
     * Does nothing if the self name is unchanged. Otherwise it removes the drop rule for the old
     * name, adds one for the new name, and a null name leaves no rule at all.
     */
    public void setSelf(Name self) {
        Name oldSelf = validator.getSelf();
        if (oldSelf != null) {
            if (oldSelf.equals(self)) {
                return;
            } else {
                createFieldTarget.removeRule(RULE_VALUE, oldSelf);
            }
        }
        validator.setSelf(self);
        if (self != null) {
            createFieldTarget.addRule(RULE_VALUE, self, false);
        }
    }
    
    /**
     * Adds each condition without firing, then fires one change event if at least one was added. A
     * null collection adds nothing and returns false.
     */
    @Override
    public boolean addAll(Collection<Condition> conditions) {
        boolean updated = false;
        if (conditions != null) {
            for (Condition condition : conditions) {
                if (add(condition, false)) {
                    updated = true;
                }
            }
            if (updated) {
                fireValueChange(true);
            }
        }
        return updated;
    }

    @Override
    public boolean add(Condition condition) {
        return add(condition, true);
    }
    /**
     * If ConditionList.add rejects the condition, no row is created. A new row is inserted at the
     * position equal to the current row count, which keeps the create row last: with two rows, the
     * new row takes position 2 and the create row moves to 3.
     */
    private boolean add(Condition condition, boolean fireChange) {
        ConditionList conditions = super.getValue();
        boolean updated = false;
        if (conditions.add(condition)) {
            int i = fields.size();
            ConditionField field = new ConditionField(condition);
            field.setData(data);
            field.setAction(Action.DELETE);
            field.setReadOnly(isReadOnly());
            field.addValidator(validator);
            // Removes by the row's current value, so edits made in the row since it was added are
            // taken into account.
            field.addActionListener((Button.ClickListener & Serializable)event -> {
                remove((Condition)field.getValue());
            });
            field.setValidationVisible(false);
            field.addValueChangeListener(this);
            fields.add(field);
            content.addComponent(field, i);
            updated = true;
            if (fireChange) {
                fireValueChange(true);
            }
        }
        return updated;
    }
    
    /**
     * Uses the iterator's own remove, because removing through the list while iterating would
     * fail. Any conditions that had no row are logged and then dropped.
     */
    private boolean removeAll(boolean fireChange) {
        boolean updated = false;
        Iterator<ConditionField> fields = this.fields.iterator();
        while (fields.hasNext()) {
            ConditionField field = fields.next();
            if (remove(field)) {
                updated = true;
            }
            fields.remove();
        }
        ConditionList conditions = super.getValue();
        if (conditions.size() > 0) {
            logger.error("{} unmapped schedule/s found", Integer.toString(conditions.size()));
            conditions.clear();
        }
       if (updated && fireChange) {
            fireValueChange(true);
        }
        return updated;
    }
    
    public boolean remove(Condition condition) {
        return remove(condition, true);
    }
    /**
     * Removes at most the first row whose value is equal. The loop breaks straight after changing
     * fields, so the for-each never continues over a modified list.
     */
    public boolean remove(Condition condition, boolean fireChange) {
        boolean updated = false;
        for (ConditionField field : fields) {
            if (field.getValue().equals(condition)) {
                updated = remove(field);
                if (updated) {
                    fields.remove(field);
                }
                break;
            }
        }
        if (updated && fireChange) {
            fireValueChange(true);
        }
        return updated;
    }
    /**
     * Detaches the row and its listener and returns whether the list held its value; the caller
     * removes the row from fields.
     */
    private boolean remove(ConditionField field) {
        content.removeComponent(field);
        field.removeValueChangeListener(this);
        return super.getValue().remove(field.getValue());
    }

    public void clearCreate() {
        createField.setValue(null);
    }
    
    public boolean isEmpty() {
        return getValue().isEmpty();
    }
    
    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        for (ConditionField field : fields) {
            field.setReadOnly(readOnly);
        }
        createField.setReadOnly(readOnly);
        createField.setVisible(isEmpty() || !readOnly);
    }
 
    @Override
    public void setValue(ConditionList conditions) {
        removeAll(false);
        addAll(conditions);
    }    
    
    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Copies a row's edit into the list at the row's position and then re-fires as this
        // field's own change.
        ConditionField field = (ConditionField)event.getProperty();
        getValue().set(fields.indexOf(field), field.getValue());
        fireValueChange(true);
    }

    @Override
    public void validate() throws Validator.InvalidValueException {
        Validator.InvalidValueException exception = null;
        for (ConditionField field : fields) {
            try {
                field.validate();
            } catch (Validator.InvalidValueException e) {
                if (exception == null) {
                    exception = e;
                }
            }
        }
        if (exception != null) {
            throw exception;
        } else {
            setComponentError(null);
        }
    }
    
    @Override
    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (Validator.InvalidValueException e) {
            return false;
        }
    }
    
}
