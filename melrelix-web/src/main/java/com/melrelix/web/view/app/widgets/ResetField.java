/*
 * Wraps an existing field in a horizontal layout with a button that sets the wrapped field to
 * null. The wrapped field comes from the constructor or setValueField, and the layout is built on
 * first use in initContent. Enable and read-only changes are forwarded to the wrapped field and
 * also decide whether the reset button shows, which needs a non-null value and editing allowed.
 */
package com.melrelix.web.view.app.widgets;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.CustomField;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ResetField<T extends AbstractField> extends CustomField<T> {

    private HorizontalLayout content;
    private AbstractField<T> valueField;

    private Button resetButton = new Button();

    public ResetField() {
        this(null, null);
    }

    public ResetField(T valueField, String resetLabel) {
        this.valueField = valueField;
        this.resetButton.setCaption(resetLabel);
    }

    @Override
    public Class<? extends T> getType() {
        return valueField.getType();
    }

    @Override
    protected Component initContent() {
        if (content == null) {
            content = new HorizontalLayout();
            content.setWidth(100, Unit.PERCENTAGE);

            valueField.setWidth(100, Unit.PERCENTAGE);
            content.addComponent(valueField);
            // Expand ratio 1 lets the wrapped field take the width left over by the reset button.
            content.setExpandRatio(valueField, 1);
            
            resetButton.addStyleName("borderless");
            resetButton.addStyleName("bc-no-focus");
            resetButton.addClickListener((Button.ClickListener & Serializable) e -> reset());
            content.addComponent(resetButton);
        }

        return content;
    }

    public Button getResetButton() {
        return resetButton;
    }

    public void setResetButtonLabel(String label) {
        resetButton.setCaption(label);
    }

    public void setValueField(T valueField) {
        this.valueField = valueField;
        // Hides the reset button whenever the wrapped value becomes null, including after reset,
        // and shows it again once a value is set.
        valueField.addValueChangeListener((Property.ValueChangeListener&Serializable)e -> resetButton.setVisible(valueField.getValue() != null));
        valueField.setEnabled(isEnabled());
    }

    public void reset() {
        valueField.setValue(null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        valueField.setEnabled(enabled);
        // Visible only if enabled, holding a value and not read-only; an enabled field with a null
        // value keeps the button hidden.
        resetButton.setVisible(enabled && valueField.getValue() != null && !isReadOnly());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        valueField.setReadOnly(readOnly);
        resetButton.setVisible(!readOnly && valueField.getValue() != null);
    }
}
