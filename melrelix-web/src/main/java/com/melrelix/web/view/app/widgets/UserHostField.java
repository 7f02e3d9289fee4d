/*
 * Edits a user@host pair as one field made of a user text box, a fixed "@" label and a host text
 * box that takes the remaining width. An edit in either box becomes a fresh UserHost value and is
 * re-fired as this field's own change event, while setValue pushes a value back out into both
 * boxes. Validation runs the field's validators and, when the failure is a UserHostException or
 * contains one, marks only the offending box with an error style. The userValid and hostValid
 * flags remember the current styling, so a style is touched only when it changes.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.web.view.app.VaadinUtils;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.TextField;

public class UserHostField extends CustomField<UserHostField.UserHost>
{
    /**
     * Value object whose parts are never null, since both setters turn null into "", so toString,
     * compareTo and hashCode need no null checks. Pairs are ordered by user name, then host name,
     * e.g. ("ann","b") sorts before ("bob","a").
     */
    public static class UserHost implements Comparable<UserHost>
    {
        private String userName;
        private String hostName;

        public UserHost()
        {
            this("", "");
        }

        public UserHost(String userName, String hostName)
        {
            setUserName(userName);
            setHostName(hostName);
        }

        public String getUserName()
        {
            return userName;
        }

        public UserHost setUserName(String userName)
        {
            this.userName = userName != null ? userName : "";
            return this;
        }

        public String getHostName()
        {
            return hostName;
        }

        public UserHost setHostName(String hostName)
        {
            this.hostName = hostName != null ? hostName : "";
            return this;
        }

        /**
         * Also the basis of hashCode, so equal pairs always share a hash. ("a@b","c") and
         * ("a","b@c") both render "a@b@c" and share a hash code, though compareTo still tells them
         * apart.
         */
        public String toString()
        {
            return userName + "@" + hostName;
        }

        public int hashCode()
        {
            return toString().hashCode();
        }

        /**
         * Defined through compareTo, so two pairs are equal exactly when both names match
         * character for character.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (!(obj instanceof UserHost))
                return false;
            return compareTo((UserHost) obj) == 0;
        }

        public int compareTo(UserHost that)
        {
            int i = userName.compareTo(that.userName);
            return i != 0 ? i : hostName.compareTo(that.hostName);
        }
    }

    /**
     * Failure that records which half was bad, so validate can highlight the user box, the host
     * box or both.
     */
    public static class UserHostException extends Validator.InvalidValueException
    {
        private boolean userValid;
        private boolean hostValid;

        public UserHostException(String message, boolean userValid, boolean hostValid)
        {
            super(message);
            this.userValid = userValid;
            this.hostValid = hostValid;
        }

        public boolean isUserValid()
        {
            return userValid;
        }

        public boolean isHostValid()
        {
            return hostValid;
        }
    }

    /**
     * Built once by initContent; null means the child boxes do not exist yet.
     */
    private HorizontalLayout content = null;
    private TextField userField;
    private TextField hostField;
    /**
     * True while the matching box lacks the error style, which is the state of a newly built box.
     */
    private boolean userValid = true;
    private boolean hostValid = true;

    public UserHostField()
    {
        this(new UserHost());
    }

    public UserHostField(String userName, String hostName)
    {
        this(new UserHost(userName, hostName));
    }

    /**
     * initContent must run before setValue, because setValue writes straight into userField and
     * hostField, which are null until the layout is built.
     */
    public UserHostField(UserHost value)
    {
        initContent();
        setValue(value);
    }

    /**
     * The guard makes the constructor's early call and any later call return the same layout, not
     * a second set of boxes. This field listens to both boxes, which is what drives valueChange.
     */
    protected Component initContent()
    {
        if (content != null) return content;

        content = new HorizontalLayout();
        content.addStyleName("bc-user-host-field");
        content.setWidth(100, Sizeable.Unit.PERCENTAGE);
        content.setSpacing(false);

        userField = new TextField();
        userField.setNullRepresentation("");
        userField.addStyleName("bc-user");
        userField.addStyleName("align-right");
        userField.setColumns(6);
        userField.addValueChangeListener(this);
        content.addComponent(userField);
        Label atLabel = new Label("@");
        atLabel.setStyleName("bc-at");
        atLabel.setWidthUndefined();
        content.addComponent(atLabel);
        hostField = new TextField();
        hostField.setNullRepresentation("");
        hostField.addStyleName("bc-host");
        hostField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        hostField.addValueChangeListener(this);
        content.addComponent(hostField);
        // Ratio 1 on the host box alone gives it all leftover width, while the user box keeps its
        // six columns and the label its natural width.
        content.setExpandRatio(hostField, 1);
        return content;
    }

    public Class<? extends UserHost> getType()
    {
        return UserHost.class;
    }

    public String getUserName()
    {
        return userField.getValue();
    }

    public String getHostName()
    {
        return hostField.getValue();
    }

    public void focus()
    {
        userField.focus();
    }

    /**
     * Stores the value first, then copies its halves into the boxes, and a null value clears both.
     * Whenever a box's text actually changes, its listener runs valueChange, which rebuilds the
     * stored value from the box text.
     */
    public void setValue(UserHost value)
    {
        setInternalValue(value);
        userField.setValue(value != null ? value.getUserName() : "");
        hostField.setValue(value != null ? value.getHostName() : "");
    }

    public void setInputPrompts(String userPrompt, String hostPrompt)
    {
        userField.setInputPrompt(userPrompt);
        hostField.setInputPrompt(hostPrompt);
    }

    public void setReadOnly(boolean readOnly)
    {
        super.setReadOnly(readOnly);
        userField.setReadOnly(readOnly);
        hostField.setReadOnly(readOnly);
    }

    /**
     * Empty when either half is empty, so a user without a host, or a host without a user, counts
     * as empty.
     */
    public boolean isEmpty()
    {
        return userField.isEmpty() || hostField.isEmpty();
    }

    /**
     * Acts only on a change of state, so repeated validations queue no redundant style updates.
     */
    public void setUserValid(boolean valid)
    {
        if (valid != userValid)
        {
            userValid = valid;
            setFieldValid(userField, valid);
        }
    }

    public void setHostValid(boolean valid)
    {
        if (valid != hostValid)
        {
            hostValid = valid;
            setFieldValid(hostField, valid);
        }
    }

    /**
     * Adds or removes the bc-textfield-error style on one box, applied through VaadinUtils.update
     * with this field's UI.
     */
    private void setFieldValid(TextField field, boolean valid)
    {
        VaadinUtils.update(getUI(), () ->
        {
            if (valid)
                field.removeStyleName("bc-textfield-error");
            else
                field.addStyleName("bc-textfield-error");
        });
    }

    /**
     * Runs the inherited validators, then works out per-box validity before rethrowing. A direct
     * UserHostException supplies both flags as they are. For a compound failure, each cause of
     * that type that marks a half invalid clears that flag. A failure with no UserHostException
     * leaves both boxes unmarked, and a pass clears both markers.
     */
    public void validate() throws Validator.InvalidValueException
    {
        Validator.InvalidValueException ex = null;
        boolean uValid = true;
        boolean hValid = true;
        try
        {
            super.validate();
        }
        catch (Validator.InvalidValueException e)
        {
            ex = e;
        }
        if (ex != null)
        {
            if (ex instanceof UserHostException)
            {
                uValid = ((UserHostException) ex).isUserValid();
                hValid = ((UserHostException) ex).isHostValid();
            }
            else if (ex.getCauses() != null)
            {
                for (Validator.InvalidValueException e : ex.getCauses())
                {
                    if (!(e instanceof UserHostException)) continue;
                    if (!((UserHostException) e).isUserValid())
                        uValid = false;
                    if (!((UserHostException) e).isHostValid())
                        hValid = false;
                }
            }
        }
        // Styles are updated before rethrowing, so the boxes reflect this run even when validation
        // fails.
        setUserValid(uValid);
        setHostValid(hValid);
        if (ex != null)
            throw ex;
    }

    /**
     * Called for edits in either box; builds a new pair from both boxes' current text, so
     * listeners of this field always see the combined value.
     */
    public void valueChange(Property.ValueChangeEvent event)
    {
        setInternalValue(new UserHost(userField.getValue(), hostField.getValue()));
        fireValueChange(true);
    }

}
