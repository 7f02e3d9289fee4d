/*
 * Wraps a text box that holds a cron expression, together with a help button. The text box carries
 * a cron validator, and the field's own validator delegates to it. The field's value mirrors the
 * text through valueChange. The button opens a browser window on a help page built from the
 * current page location and a configured path; the window is created on the first click, reused on
 * later clicks, and closed when the field is detached.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.NetUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.web.view.app.validators.CronValidator;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.net.URI;

public class CronField extends CustomField<String> implements ActionField  {

    private HorizontalLayout content = null;
    private TextField expressionField;
    private Action action = Action.HELP;
    private ActionButton actionButton;
    /**
     * When false, text box edits are not copied into this field's value; no code here ever sets it
     * to false.
     */
    private boolean listenerActive = true;
    private BrowserWindow helpWindow = null;

    public CronField() {
        this(""); //$NON-NLS-1$
    }
    public CronField(String expression) {
        // Must run first, because setValue writes into expressionField, which initContent creates.
        initContent();
        setValue(expression);
    }

    protected Component initContent() {
        if (content == null) {
            content = new HorizontalLayout();
            content.setStyleName("bc-cron-field"); //$NON-NLS-1$
            content.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
            content.setSpacing(false);

            expressionField = new TextField();
            expressionField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);

            CronValidator validator = new CronValidator();
            expressionField.addValidator(validator);

            // Each change in the text box flows into valueChange, which updates this field's value
            // and fires its change event.
            expressionField.addValueChangeListener(this);   
            expressionField.setValidationVisible(false); // handle in parent
            content.addComponent(expressionField);
            content.setExpandRatio(expressionField, 1.0f);

            actionButton = new ActionButton(action);
            actionButton.setVisible(true);
            actionButton.addClickListener((Button.ClickListener & Serializable)event -> {
                if (helpWindow == null) {
                    // The help address is the current page location with the configured cron help
                    // path appended.
                    URI uri = Page.getCurrent().getLocation();
                    helpWindow = new BrowserWindow(NetUtils.appendPath(uri,
                        (String)Configs.get("melrelix.url.cron.entry"))); //$NON-NLS-1$
                    helpWindow.addStyleName("bc-help-window"); //$NON-NLS-1$
                    helpWindow.setCaption(Localise.format("Crontab entry")); //$NON-NLS-1$
                    helpWindow.setPositionX(0);
                    helpWindow.setPositionY(0);
                    helpWindow.setWidth(815, Sizeable.Unit.PIXELS);
                    helpWindow.setHeight(100.0f, Sizeable.Unit.PERCENTAGE);
                }
                // A window that is already showing is not shown again when the button is clicked
                // repeatedly.
                if (!helpWindow.isAttached()) {
                    helpWindow.show();
                }
            });
            content.addComponent(actionButton);

            // Makes validating this field run the text box's cron validator, whose errors the text
            // box does not display itself.
            addValidator(new Validator(){
                @Override
                public void validate(Object value) throws InvalidValueException {
                    expressionField.validate();
                }});
        }
        return content;
    }
    
    @Override
    public void detach() {
        // Closes a visible help window so it does not outlive the field.
        if (helpWindow != null && helpWindow.isVisible()) {
            helpWindow.close();
        }
        super.detach();
    }
    
    @Override
    public void setValue(String expression) {
        // need to do this to ensure valueChange event fired from internal
        // TextField when set anyway
        expressionField.setValue(expression);
        // Stores the value directly as well, so the field holds it even if the text box fires no
        // event.
        setInternalValue(expression);
    }

    public boolean isEmpty() {
        // True for both a null and an empty expression.
        return StringUtils.isNullOrEmpty(getValue());
    }
    
    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (!listenerActive) {return;}

        setInternalValue(expressionField.getValue());
        fireValueChange(true);
    }

    @Override
   public Class<? extends String> getType() {
       return String.class;
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public void setAction(Action action) {
        // The button is updated as well, so its appearance matches the stored action.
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
}
