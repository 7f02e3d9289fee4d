/*
 * Lets the user pick one schedule type from radio buttons laid out on a grid, row by row. Types
 * are added in order, each taking the next column of the current row. The selected button's value
 * flows through valueChange into this field's internal value.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.CustomField;

public class ScheduleTypesField extends CustomField<String> {

    public static final String STYLE = "t-scheduletypesfield";

    private GridLayout content = null;

    private RadioButtonGroup<String> typeFields;

    private int currentRow    = 0;
    private int currentColumn = 0;

    public ScheduleTypesField() {
        super();
        initContent();
    }

    public void addScheduleType(String scheduleType) {
        // The default caption is the localised, capitalised type name.
        addScheduleType(scheduleType, Localise.format(StringUtils.capitalise(scheduleType)));
    }

    public void addScheduleType(String scheduleType, String caption) {
        // The column advances after each placement; for example, three adds fill (0,0), (1,0) and
        // (2,0).
        content.addComponent(typeFields.addItem(scheduleType, caption), currentColumn++, currentRow);
    }

    public void addRow() {
        // Moves on only if the current row already has items, so repeated calls leave no empty
        // rows.
        if (currentColumn > 0) {
            currentRow++;
            currentColumn = 0;
        }
    }

    @Override
    public Class<? extends String> getType() {
        return String.class;
    }

    public Component initContent() {
        if (content == null) {
            content = new GridLayout(3, 2);
            content.setSpacing(true);

            content.addStyleName(STYLE);

            typeFields = new RadioButtonGroup<>();

            // The field listens to its own radio group, so any selection updates the value.
            typeFields.addValueChangeListener(this);
        }
        return content;
    }

    @Override
    public void setReadOnly(boolean readOnly) {

        super.setReadOnly(readOnly);

        typeFields.setReadOnly(readOnly);

    }

    // The internal value follows through valueChange
    @Override
    public void setValue(String scheduleType) {
        typeFields.setValue(scheduleType);
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {

        setInternalValue(typeFields.getValue());

        fireValueChange(true);

    }

}
