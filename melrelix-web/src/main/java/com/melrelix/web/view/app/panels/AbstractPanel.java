/*
 * Provides the shared base for named panels. It holds the NameData whose connection carries
 * commands, and it tracks a set of layers of which only one is visible at a time. Its field
 * setters lift a field's read-only flag, change the value and restore the flag. Subclasses add
 * their layers in the constructor, where the first layer added becomes the current one, and they
 * call setData before executeCommand or clear. clear() works out a group from the current
 * selection and hands it to clear(Name), which subclasses override.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.web.MelreLixUtils;
import com.melrelix.web.view.app.Notify;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.widgets.ListField;
import com.melrelix.web.view.app.widgets.NameField;
import com.melrelix.web.view.app.widgets.PropertiesField;
import com.melrelix.web.view.app.widgets.UrlField;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractSelect;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;

@DesignRoot
public abstract class AbstractPanel extends VerticalLayout implements NamedPanel {
	
	static final Logger logger = LogUtils.getLogger(AbstractPanel.class);
	
	/**
	 * Null until setData is called; executeCommand checks for it, while getProperty and clear()
	 * need it set.
	 */
	protected NameData data = null;
	/**
	 * Starts true and is stored apart from the component's own visible state.
	 */
	private boolean visible = true;
	/**
	 * Every component passed to addLayer; being a set, adding the same layer twice keeps one
	 * entry.
	 */
	private Set<Component> layers = new HashSet<>();
	/**
	 * Null until the first addLayer call.
	 */
	private Component currentLayer = null;
	
	protected void setData(NameData data) {
		this.data = data;
	}
	
	protected String getProperty(String name) {
		return data.getConnection().getProperty(name);
	}
	
	@Override
	public abstract String getName();
	
	/**
	 * Passes the page when the panel is attached and null otherwise, so this can be called before
	 * the panel is on a UI.
	 */
	public TimeZone getTimeZone() {
		UI ui = this.getUI();
		return MelreLixUtils.getTimeZone(ui != null ? ui.getPage() : null, true);
	}

	public boolean isPanelVisible() {
		return visible;
	}

	public void setPanelVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * The first layer added becomes current and visible, and every later one starts hidden, so the
	 * order of calls decides what shows first; in ACLPanel, for example, emptyLayer is added first
	 * and is the one displayed.
	 */
	protected void addLayer(Component layer) {
		layers.add(layer);
		if (currentLayer == null) {
			layer.setVisible(true);
			currentLayer = layer;
		} else {
			layer.setVisible(false);
		}
	}
	
	public Component getCurrentLayer() {
		return currentLayer;
	}
	
	/**
	 * Passing the current layer does nothing. Otherwise each registered layer is hidden except the
	 * target, and the target becomes current; a component never passed to addLayer is made current
	 * but is not made visible by this loop.
	 */
	public void showLayer(Component layer) {
		if (currentLayer != layer) {
			for (Component l : layers) {
				l.setVisible(l == layer);
			}
			currentLayer = layer;
		}
	}
	
	/**
	 * Shorthand that reports failures through Notify and passes false for ignoreLock.
	 */
	protected ResultMessage executeCommand(CommandMessage command) {
		return executeCommand(command, true, false);
	}
	
	protected ResultMessage executeCommand(CommandMessage command, boolean displayError) {
		return executeCommand(command, displayError, false);
	}
	
	/**
	 * Sends the command through the connection and returns the reply. When displayError is set and
	 * the result reports failure, its message goes to Notify.error before returning, so callers
	 * that show their own message pass false.
	 */
	protected ResultMessage executeCommand(CommandMessage command, boolean displayError, boolean ignoreLock) {
		Object result = null;
		if (data != null) {
			result = data.getConnection().sendReceive(command, ignoreLock);
		} else {
			logger.error("command connection not defined");
			result = new Result(false, Localise.format("Command connection not defined"));
		}
		if (displayError && !((ResultMessage) result).getResult().wasSuccess()) {
			Notify.error(((ResultMessage) result).getResult().getMessage());
		}
		return (ResultMessage) result;
	}
	
	/**
	 * A selected group is used as it is, otherwise the selection's parent; if that parent is still
	 * not a group, its parent is tried once more. A null group, or one the user cannot READ, falls
	 * back to Name.ROOT; for example, a calendar selected inside a readable group clears to that
	 * group.
	 */
	@Override
	public void clear() {
		
		Name name = data.getSelected();
		Name group = data.isGroup(name) ? name : name.getGroup();
		if (group != null && !data.isGroup(group)) {
			group = group.getGroup();
		}
		if (group == null || !data.hasPermission(group, ACL.Permission.READ)) {
			group = Name.ROOT;
		}
		clear(group);
	}
	
	/**
	 * Hook for subclasses; does nothing here.
	 */
	public void clear(Name group) {}
	
	/**
	 * A read-only field would refuse the change, so the flag is lifted for the clear and put back
	 * afterwards; each setter below follows the same pattern.
	 */
	protected void clearValue(AbstractField field) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		field.clear();
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
	
	public void select() {}
	
	/**
	 * Multi-select fields receive every value as one list; single-select fields take the first
	 * value, or null when none is given. For example, select(field, x) on a multi-select sets its
	 * value to the one-item list [x].
	 */
	protected void select(AbstractSelect field, Object ... value) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		if (field.isMultiSelect()) {
			field.setValue(Arrays.asList(value));
		} else {
			if (value.length > 0) {
				field.setValue(value[0]);
			} else {
				field.setValue(null);
			}
		}
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
	
	/**
	 * A null value clears the field instead of being set.
	 */
	protected void setValue(AbstractField field, Object value) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		if (value != null) {
			field.setValue(value);
		} else {
			field.clear();
		}
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
	
	/**
	 * The URI and URL overloads exist so that UrlField's matching typed setValue is called.
	 */
	protected void setValue(UrlField field, URI value) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		if (value != null) {
			field.setValue(value);
		} else {
			field.clear();
		}
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
	
	protected void setValue(UrlField field, URL value) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		if (value != null) {
			field.setValue(value);
		} else {
			field.clear();
		}
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
	
	/**
	 * Names go through setName instead of setValue.
	 */
	protected <T extends NameField> void setValue(T field, Name value) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		if (value != null) {
			field.setName(value);
		} else {
			field.clear();
		}
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
	
	/**
	 * Like the overload above, but forwards the type to setName; CalendarPanel uses it to show a
	 * group name while creating.
	 */
	protected <T extends NameField> void setValue(T field, Name value, NameData.Type type) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		if (value != null) {
			field.setName(value, type);
		} else {
			field.clear();
		}
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
	
	/**
	 * Replaces the contents: the field is emptied before all values are added, so earlier entries
	 * never remain.
	 */
	protected <T extends AbstractField & ListField<U>, U> void setValue(T field, Collection<U> values) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		field.clear();
		field.addAll(values);
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
	
	/**
	 * Appends one value and keeps the existing ones.
	 */
	protected <T extends AbstractField & ListField> void addValue(T field, Object value) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		field.add(value);
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
	
	/**
	 * Hands the property to the field's own update while the read-only flag is lifted.
	 */
	protected <T extends PropertiesField> void update(T field, Property value) {
		boolean readOnly = field.isReadOnly();
		if (readOnly) {
			field.setReadOnly(false);
		}
		field.update(value);
		if (readOnly) {
			field.setReadOnly(true);
		}
	}
}
