/*
 * Makes several single-item option groups act as one radio set. Each button made by addItem
 * reports its changes to this group, which records the new value, clears one other button still
 * holding a selection, and then passes itself to its own listeners as both the event and the
 * property. getValue reads the recorded value, while setValue is routed to the button keyed by the
 * new id, whose change then comes back through valueChange.
 */
package com.melrelix.web.view.app.widgets;

import com.vaadin.ui.Component;
import com.vaadin.v7.ui.OptionGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RadioButtonGroup<T> implements com.vaadin.v7.data.Property<T>, com.vaadin.v7.data.Property.ValueChangeEvent, com.vaadin.v7.data.Property.ValueChangeListener, com.vaadin.v7.data.Property.ValueChangeNotifier {

    /**
     * Keyed by item id; each id maps to the button that holds only that item.
     */
    private Map<Object, RadioButton> buttons = new HashMap<>();

    private T value = null;
    private boolean readOnly = false;
    private Set<com.vaadin.v7.data.Property.ValueChangeListener> listeners = new HashSet<>();

    public Component addItem(T id, String caption) {
        RadioButton button = new RadioButton(id, caption);

        if (readOnly)
            button.setReadOnly(true);

        this.buttons.put(id, button);
        button.addValueChangeListener(this);

        return button;
    }

    @Override
    public Class<? extends T> getType() {
        return null;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T newValue) {
        // A null newValue looks up the button of the current value instead, so setValue(null)
        // clears whichever button is selected; an unknown id finds no button and changes nothing.
        RadioButton button = buttons.get(newValue != null ? newValue : value);

        if (button != null)
            button.setValue(newValue);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean newStatus) {
        if (newStatus != readOnly) {
            this.readOnly = newStatus;

            // Buttons added later take the current state in addItem, so only the buttons already
            // present are updated here.
            for (RadioButton button : buttons.values()) {
                button.setReadOnly(newStatus);
            }
        }
    }

    @Override
    public void valueChange(com.vaadin.v7.data.Property.ValueChangeEvent event) {
        this.value = (T) event.getProperty().getValue();
        
        for (Object id : buttons.keySet()) {
            // Ids are compared by reference, so only the same id object is skipped.
            if (id == value) {
                continue;
            }
            
            RadioButton button = buttons.get(id);

            if (button.getValue() == null)
                continue;

            // The listener is detached while the other button is cleared, otherwise that change
            // would call valueChange again and overwrite value with null.
            button.removeValueChangeListener(this);
            button.setValue(null);
            button.addValueChangeListener(this);

            // The loop stops after clearing the first other selected button it finds.
            break;
        }

        // Listeners are told of every change, including the first selection and clearing.
        notifyListeners();
    }

    @Override
    public void addValueChangeListener(com.vaadin.v7.data.Property.ValueChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    @Deprecated
    public void addListener(com.vaadin.v7.data.Property.ValueChangeListener listener) {
        addValueChangeListener(listener);
    }

    @Override
    public void removeValueChangeListener(com.vaadin.v7.data.Property.ValueChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    @Deprecated
    public void removeListener(ValueChangeListener listener) {
        removeValueChangeListener(listener);
    }

    private void notifyListeners() {
        for (com.vaadin.v7.data.Property.ValueChangeListener listener : listeners) {
            listener.valueChange(this);
        }
    }

    @Override
    public com.vaadin.v7.data.Property getProperty() {
        return this;
    }

    public class RadioButton extends OptionGroup {
        private RadioButton(Object id, String caption) {
            super.addItem(id);
            super.setItemCaption(id, caption);
        }
    }
}
