package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Localise;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.web.view.app.VaadinUtils;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An editable text field used to manage a single property.
 */
public class PropertyField extends CustomField<Property> implements ActionField {

    /**
     * Shown in place of a secret value; SecretButton compares the value field against this exact
     * string to disable itself, so changing it affects both display and that check.
     */
    public static final String HIDDEN_VALUE = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

    /** Whether secret values are displayed in clear text */
    private boolean showSecrets;

    /**
     * Always ends up holding UNSET (setTypes appends it), so a field built with one type still has
     * two entries.
     */
    private List<Property.Type> types = new ArrayList<>(); // the list of property types

    private HorizontalLayout content = null; // the content of the component

    private TypeButton typeField; // the type button
    private SecretButton secretField; // the display secret button
    private TextField nameField; // the name textfield
    private TextField valueField; // the value textfield

    private Action action = Action.UNDEF;
    private ActionButton actionButton; // the action button

    /**
     * Cleared while the field is filled programmatically, so the child listeners do not write back
     * into the property or fire change events mid-update.
     */
    private boolean listenerActive = true;

    private PropertyDefaults.Property defaultValue = null; // the default value

    public PropertyField(List<Property.Type> types) {
        this(new Property(), types, true, null);
    }

    public PropertyField(List<Property.Type> types, Property.Type type) {
        this(new Property().setType(type), types, true, null);
    }

    public PropertyField(Property value, List<Property.Type> types, boolean showSecrets) {
        this(value, types, showSecrets, null);
    }

    public PropertyField(Property value, List<Property.Type> types, boolean showSecrets, PropertyDefaults.Property defaultValue) {
        this.showSecrets = showSecrets;
        this.defaultValue = defaultValue;

        // Must run before setTypes and setValue, which dereference typeField, nameField and the
        // other children created here.
        initContent();

        setTypes(types);
        setValue(value);
    }

    @Override
    protected Component initContent() {

        if (content == null) {
            content = new HorizontalLayout();
            content.addStyleName("bc-property-field");
            content.setWidth(100, Unit.PERCENTAGE);
            content.setSpacing(false);

            typeField = new TypeButton();
            typeField.setTabIndex(-1);
            // Registered before TypeButton's own cycling listener, so it reads the type from
            // before this click.
            typeField.addClickListener((Button.ClickListener & Serializable) event -> valueChanged());
            content.addComponent(typeField);

            nameField = new TextField();
            nameField.setInputPrompt(Localise.format("name"));
            nameField.addStyleName("bc-name");
            nameField.setWidth(100, Unit.PERCENTAGE);
            nameField.addValueChangeListener((com.vaadin.v7.data.Property.ValueChangeListener & Serializable) event -> valueChanged());
            content.addComponent(nameField);
            content.setExpandRatio(nameField, 1);

            secretField = new SecretButton();
            secretField.setTabIndex(-1);
            secretField.addClickListener((Button.ClickListener & Serializable) event -> valueChanged());
            content.addComponent(secretField);

            valueField = new TextField();
            valueField.setInputPrompt(Localise.format("value"));
            valueField.addStyleName("bc-value");
            valueField.setWidth(100, Unit.PERCENTAGE);
            valueField.addValueChangeListener((com.vaadin.v7.data.Property.ValueChangeListener & Serializable) event -> valueChanged());
            valueField.addFocusListener((FieldEvents.FocusListener & Serializable) event -> {
                // Selecting everything on focus lets the user overwrite the bullet placeholder of
                // an inherited hidden secret instead of editing into it.
                if (defaultValue != null && defaultValue.isSecret() && !defaultValue.showSecrets() && defaultValue.equals(getInternalValue())) {
                    valueField.selectAll();
                }
            });
            content.addComponent(valueField);
            content.setExpandRatio(valueField, 2);

            actionButton = new ActionButton(action);
            actionButton.setVisible(false);
            content.addComponent(actionButton);
        }

        return content;
    }

    @Override
    public Class<? extends Property> getType() {
        return Property.class;
    }

    @Override
    public void focus() {
        focusName();
    }

    /**
     * Sets the cursor in the name field
     */
    public void focusName() {
        nameField.focus();
    }

    /**
     * Sets the cursor in the value field
     */
    public void focusValue() {
        valueField.focus();
    }

    /**
     * Determines whether the field is empty, i.e. both the name and the value
     * fields are empty
     *
     * @return true if both the name and value fields are empty
     */
    public boolean isEmpty() {
        // Throws if either text field holds null, because the value is cast and trimmed without a
        // check.
        return nameField.getValue().trim().isEmpty() && valueField.getValue().trim().isEmpty();
    }

    /**
     * Determines whether the name field is empty
     *
     * @return true if the name field is empty
     */
    public boolean isNameEmpty() {
        return (nameField.getValue()).trim().isEmpty();
    }

    /**
     * Determines whether the value field is empty
     *
     * @return true if the value field is empty
     */
    public boolean isValueEmpty() {
        return (valueField.getValue()).trim().isEmpty();
    }

    /**
     * Sets the available types for the field
     *
     * @param types the list of available types
     */
    public void setTypes(Collection<Property.Type> types) {
        this.types.clear();
        this.types.addAll(types);

        // UNSET is appended last, so the cycle in TypeButton reaches it after every
        // caller-supplied type.
        if (!types.contains(Property.Type.UNSET))
            this.types.add(Property.Type.UNSET);

        Property property = getInternalValue();
        // failSafe is off only when the value equals the default, which keeps an inherited type
        // even if it is missing from the list.
        typeField.setType(property != null ? property.getType() : Property.Type.DEFAULT, !isDefault());
    }

    /**
     * Determines the value to display according to whether it is secret or not.
     *
     * @return a string containing the value in clear text, if it is not secret, or a
     * series of bullets, if it is secret.
     */
    private String getDisplayValue() {
        Property value = getInternalValue();
        // Read-only fields always mask secrets; editable ones mask unless the matching showSecrets
        // flag, the field's own or the default's, allows clear text.
        boolean locked = value.isSecret();

        if (isReadOnly())
            return locked ? HIDDEN_VALUE : value.getValue();
        else if (!(value instanceof PropertyDefaults.Property))
            return locked && !showSecrets ? HIDDEN_VALUE : value.getValue();
        else
            return locked && !((PropertyDefaults.Property)value).showSecrets() ? HIDDEN_VALUE : value.getValue();
    }

    @Override
    public void setValue(Property value) {
        // Turned off for the whole update, so the name and type changes below do not call
        // valueChanged on a half-set property.
        listenerActive = false;

        setInternalValue(value);

        nameField.setValue(value.getName());

        Property.Type type = value.getType();

        typeField.setType(type, !isDefault());

        if (type != Property.Type.UNSET) {
            // Fills the value field with the display string, leaving the property's stored value
            // untouched.
            setValue(valueField, getDisplayValue());

            if (value instanceof PropertyDefaults.Property)
                content.addStyleName("bc-property-default");

            secretField.setSecret(value.isSecret());

        } else {
            content.addStyleName("bc-property-unset");
            secretField.setVisible(false);
        }

        if (defaultValue != null) {
            nameField.setDescription(Localise.format("Inherited from " + defaultValue.getGroup()));
            // Adds one more reset listener on every call to setValue, so repeated calls make the
            // action button reset several times.
            actionButton.addClickListener((Button.ClickListener & Serializable) event -> resetValue());
        }

        listenerActive = true;
    }

    /**
     * Sets the value of a field as a temporarily setting the field's read only state to false, if necessary.
     * @param field the field
     * @param value the value
     */
    private void setValue(AbstractField field, Object value) {
        boolean readOnly = field.isReadOnly();

        if (readOnly)
            field.setReadOnly(false);

        if (value != null)
            field.setValue(value);
        else
            field.clear();

        if (readOnly)
            field.setReadOnly(true);
    }

    /**
     * Resets the field's value to the default
     */
    private void resetValue() {
        boolean changed = false;

        Property.Type type = defaultValue.getType();
        String value = defaultValue.getValue();
        boolean secret = defaultValue.isSecret();

        if (!type.equals(typeField.getType())) {
            typeField.setType(type, false);
            changed = true;
        }

        // Compares the clear default against the field text; when the field shows bullets they
        // never match, so the value is always rewritten.
        if (!value.equals(valueField.getValue())) {
            setValue(valueField, secret && !defaultValue.showSecrets() ? HIDDEN_VALUE : value);
            changed = true;
        }

        if (!secretField.isVisible()) {
            secretField.setVisible(true);
            changed = true;
        }

        if (secret != secretField.isSecret()) {
            secretField.setSecret(secret);
            changed = true;
        }

        content.addStyleName("bc-property-default");
        content.removeStyleName("bc-property-unset");

        // Passes the real default value, because the value field may now hold only bullets and
        // must not be copied into the property.
        if (changed)
            valueChanged(defaultValue.getValue());
    }

    /**
     * Unsets the value
     */
    private void unsetValue() {
        boolean changed = false;

        if (typeField.getType() != Property.Type.UNSET) {
            typeField.setType(Property.Type.UNSET, false);
            changed = true;
        }

        if (secretField.isSecret()) {
            secretField.setSecret(false);
            changed = true;
        }

        if (secretField.isVisible()) {
            secretField.setVisible(false);
            changed = true;
        }

        if (!StringUtils.isNullOrEmpty(valueField.getValue())) {
            setValue(valueField, null);
            // Stays read-only after clearing, since an unset property has no value to edit.
            valueField.setReadOnly(true);
            changed = true;
        }

        content.removeStyleName("bc-property-default");
        content.addStyleName("bc-property-unset");

        if (changed)
            valueChanged();
    }

    /**
     * Determines whether the field's value is the same as the default
     *
     * @return true if this field's value is the same as the default value
     */
    public boolean isDefault() {
        return defaultValue != null && defaultValue.equals(getInternalValue());
    }

    /**
     * Determines whether the field's value has been set as secret
     *
     * @return true if this field's value has been set as secret
     */
    public boolean isSecret() {
        return getInternalValue().isSecret();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);

        // TypeButton.setEnabled still keeps the button disabled when fewer than two types exist.
        typeField.setEnabled(!readOnly); // setting readonly means disabled

        if (defaultValue == null)
            nameField.setReadOnly(readOnly);

        else {
            if (!nameField.isReadOnly())
                nameField.setReadOnly(true);
        }

        // UNSET keeps the value field read-only whatever readOnly is.
        valueField.setReadOnly(typeField.getType() != Property.Type.UNSET ? readOnly : true);

        String s = getDisplayValue();

        if (!s.equals(valueField.getValue())) {
            boolean ro = valueField.isReadOnly();

            if (ro)
                valueField.setReadOnly(false);

            // Suppresses valueChanged while the masked or clear text is swapped in, so the display
            // string is not stored as the property value.
            boolean la = listenerActive;

            if (la)
                listenerActive = false;

            valueField.setValue(s);

            if (la)
                listenerActive = true;

            if (ro) {
                valueField.setReadOnly(true);
                // The tooltip shows a public property's stored value while the field is read-only.
                valueField.setDescription(isSecret() ? "" : ((Property)getInternalValue()).getValue());
            } else {
                valueField.setDescription("");
            }
        }

        secretField.setEnabled(!readOnly);
        actionButton.setEnabled(!readOnly);

        if (isDefault())
            actionButton.setVisible(false);
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
        actionButton.setAction(action);
    }

    @Override
    public void addActionListener(Button.ClickListener listener) {
        actionButton.addClickListener(listener);
    }

    @Override
    public void removeActionListener(Button.ClickListener listener) {
        actionButton.removeClickListener(listener);
    }

    /**
     * Calls valueChanged(null)
     */
    private void valueChanged() {
        valueChanged(null);
    }

    /**
     * Initialises the field internal state when the value changes
     *
     * @param secretValue a string containing the value of a secret property if the value
     * changes from 'secret' to non-secret (needed because in this case the value
     * stored in the valueField is a series of bullets)
     */
    private void valueChanged(String secretValue) {
        if (listenerActive) {
            Property property = getInternalValue();

            property.setName(nameField.getValue().trim());
            // secretValue wins over the text field, which may hold HIDDEN_VALUE instead of the
            // real secret.
            property.setValue(secretValue != null ? secretValue : valueField.getValue().trim());
            property.setSecret(secretField.isSecret());

            Property.Type type = typeField.getType();
            property.setType(type);

            if (type == Property.Type.UNSET) {
                nameField.setReadOnly(true);
                valueField.setReadOnly(true);
                secretField.setVisible(false);
                content.addStyleName("bc-property-unset");

            } else {
                nameField.setReadOnly(defaultValue != null);
                valueField.setReadOnly(false);
                secretField.setVisible(true);
                content.removeStyleName("bc-property-unset");
            }

            if (defaultValue != null) {
                // Comparison is made after the property has been updated above, so the reset
                // button appears only when the edit departs from the default.
                if (defaultValue.equals(getInternalValue())) {
                    content.addStyleName("bc-property-default");
                    actionButton.setVisible(false);
                } else {
                    content.removeStyleName("bc-property-default");
                    actionButton.setVisible(true);
                }
            }

            fireValueChange(true);
        }
    }

    public boolean hasNameError() {
        return this.nameField.getComponentError() != null;
    }

    public void setNameError(ErrorMessage message) {
        this.nameField.setComponentError(message);
    }

    private class TypeButton extends Button {

        private Property.Type type = Property.Type.DEFAULT;
        private boolean enabled = true;

        public TypeButton() {
            setCaption(type.getTag());
            addStyleName("bc-type");

            addClickListener((ClickListener & Serializable) event -> {

                // A single type leaves nothing to cycle to.
                if (types.size() < 2)
                    return;

                if (defaultValue == null || event.isShiftKey()) { // if the shift key is pressed, allow overriding the default type
                    int i = types.indexOf(type);

                    int j = i + 1;

                    // Steps to the next type, wrapping at the end; UNSET is skipped unless the
                    // field has a default. E.g. [A, B, UNSET] from B goes to A.
                    while (true) {
                        if (j >= types.size())
                            j = 0;

                        // If UNSET is skipped at the last index, j becomes types.size() and the
                        // next pass wraps it to 0.
                        if (j != i && defaultValue == null && types.get(j) == Property.Type.UNSET)
                            j++;
                        else
                            break;
                    }

                    if (j != i)
                        setType(types.get(j), true);

                } else {

                    // Without shift, clicking on a field with a default toggles between UNSET and
                    // the default.
                    if (type == defaultValue.getType()) {
                        setType(Property.Type.UNSET, true);
                        VaadinUtils.update(getUI(), () -> unsetValue());
                    } else
                        VaadinUtils.update(getUI(), () -> resetValue());
                }
            });
        }

        public Property.Type getType() {
            return type;
        }

        public void setType(Property.Type type, boolean failSafe) {
            // With failSafe, an unavailable type becomes the first listed type; without it, the
            // type is kept even though it is not in the list.
            this.type = types.contains(type) ? type : failSafe ? types.get(0) : type; // use the first type if the required type is not available
            setCaption(this.type.getTag());
            setDescription(this.type.getDescription());
            setEnabled(enabled);
            secretField.updateDescription();
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The requested state is remembered so it can be reapplied when setType runs.
            super.setEnabled(types.size() > 1 ? enabled : false);
            this.enabled = enabled;
        }
    }

    private class SecretButton extends Button {

        private boolean secret = false;

        public SecretButton() {
            super(FontAwesome.EYE);
            addStyleName("bc-secret");

            addClickListener((ClickListener & Serializable) event -> setSecret(!secret));
        }

        public boolean isSecret() {
            return secret;
        }

        public void setSecret(boolean secret) {
            if (this.secret == secret)
                return;

            this.secret = secret;

            if (secret) {
                addStyleName("bc-selected");
                setIcon(FontAwesome.EYE_SLASH);

            } else {
                removeStyleName("bc-selected");
                setIcon(FontAwesome.EYE);
            }

            updateDescription();
        }

        public void updateDescription() {
            Property.Type type = typeField.getType();

            if (secret)
                setDescription(Localise.format("Secret " + type.getDescription().toLowerCase()));
            else
                setDescription(Localise.format("Public " + type.getDescription().toLowerCase()));
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Stays disabled while a masked value is shown, so the secret cannot be revealed by
            // toggling.
            super.setEnabled(valueField.getValue().equals(HIDDEN_VALUE) ? false : enabled);
        }
    }
}
