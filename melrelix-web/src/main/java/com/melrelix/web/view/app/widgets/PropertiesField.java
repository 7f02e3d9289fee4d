package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.web.view.app.VaadinUtils;
import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.CustomField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

/**
 * Editor for a list of properties, one row per property plus a trailing blank create row that
 * becomes a real row once filled in.
 */
public class PropertiesField extends CustomField<PropertyList> implements ListField<Property> {

	static final Logger logger = LogUtils.getLogger(PropertiesField.class);

	private static String emptyNameMessage = Localise.format("Name empty");
	private static UserError emptyNameError = new UserError(emptyNameMessage);
	private static String duplicateNameMessage = Localise.format("Duplicate name");
	private static UserError duplicateNameError = new UserError(duplicateNameMessage);
	private static String invalidNameMessage = Localise.format("Invalid name");
	private static UserError invalidNameError = new UserError(invalidNameMessage);

	/**
	 * Every type but DEFAULT and UNSET, used when no types are given.
	 */
	private static List<Property.Type> defaultTypes = new ArrayList<Property.Type>();

	static {
		for (Property.Type type : Property.Type.values()) {
			if ((type != Property.Type.DEFAULT) && (type != Property.Type.UNSET)) {
				defaultTypes.add(type);
			}
		}
	}

	private Map<String,PropertyDefaults.Property> defaultProperties = new LinkedHashMap<String,PropertyDefaults.Property>();

	/**
	 * allFields holds every row including the create row; fields holds only rows backed by a list
	 * entry.
	 */
	private LinkedList<PropertyField> allFields = new LinkedList<PropertyField>();
	private List<PropertyField> fields = new ArrayList<PropertyField>();
	private List<Property.Type> types = new ArrayList<Property.Type>();
	private boolean showSecrets = false;

	private CssLayout content = null;

	private PropertyField createField = null;

	/**
	 * Orders properties by the fixed type order below, then by name; a type not in the list has
	 * index -1 and sorts first.
	 */
	public static class PropertyComparator implements Comparator<Property> {

		static List<Property.Type> types = new ArrayList<Property.Type>();

		static {
			types.add(Property.Type.ENVIRONMENT);
			types.add(Property.Type.HEADER);
			types.add(Property.Type.PARAMETER);
			types.add(Property.Type.RESOURCE);
			types.add(Property.Type.TEMPLATE);
			types.add(Property.Type.VARIABLE);
			types.add(Property.Type.UNSET);
		}

		@Override
		public int compare(Property value1, Property value2) {
			int i = types.indexOf(value1.getType()) - types.indexOf(value2.getType());
			return (i != 0) ? i : value1.getName().compareTo(value2.getName());
		}

	}
	
	private class NameValidator implements Validator {

		@Override
		public void validate(Object value) throws InvalidValueException {
			// First pass counts each non-empty name to find duplicates, so every copy is marked in
			// the second pass.
			boolean duplicateNames = false;
			boolean emptyNames = false;
			boolean invalidNames = false;
			Map<String,Boolean> duplicates = new HashMap<String,Boolean>();
			for (PropertyField f : allFields) {
				String name = f.getValue().getName();
				if (!name.isEmpty()) {
					if (duplicates.containsKey(name)) {
						duplicates.put(name, true);
						duplicateNames = true;
					} else {
						duplicates.put(name, false);
					}
				}
			}
			for (PropertyField f : allFields) {
				UserError error = null;
				Property property = f.getValue();
				String name = property.getName();
				boolean nameEmpty = name.isEmpty();
				// An empty name is an error unless it is the untouched create row.
				if (nameEmpty && ((f != createField) || (!createField.isEmpty()))) {
					emptyNames = true;
					error = emptyNameError;
					VaadinUtils.update(getUI(), () -> f.setNameError(emptyNameError));
				} else if (!nameEmpty) {
					if (duplicates.get(name)) {
						error = duplicateNameError;
					} else if (!property.isNameValid()) {
						invalidNames = true;
						error = invalidNameError;
					}
				}
				UserError finalError = error;
				VaadinUtils.update(getUI(), () -> f.setNameError(finalError));
			}

			// once the create field has content it becomes a property and a new create field is added

			if (! createField.isEmpty()) addCreateField(createField.isNameEmpty());

			// throw errors

			if (emptyNames) {
				throw new InvalidValueException(emptyNameMessage);
			} else if (invalidNames) {
				throw new InvalidValueException(invalidNameMessage);
			} else if (duplicateNames) {
				throw new InvalidValueException(duplicateNameMessage);
			}
		}

	}

	public PropertiesField() {
		this(defaultTypes);
	}

	public PropertiesField(List<Property.Type> types) {
		this.types.addAll(types);
		initContent();
		// The list must exist before rows are added; super.setValue bypasses this class's
		// setValue, which would clear and reload.
		super.setValue(new PropertyList()); // ensure value is not null
		addValidator(new NameValidator());
	}

	// overridden methods

	@Override
	public Class<? extends PropertyList> getType() {
		return PropertyList.class;
	}

	@Override
	public Component initContent() {
		if (content == null) {
			content = new CssLayout();
			content.addStyleName("bc-properties-field");
			addCreateField(false);
		}
		return content;
	}

	// public methods

	public void setDefaultProperties(Collection<PropertyDefaults.Property> defaultProperties) {
		this.defaultProperties.clear();
		for (PropertyDefaults.Property property : defaultProperties) {
			this.defaultProperties.put(property.getName(), property);
		}
	}

	public void setDefaultProperties(Map<String,PropertyDefaults.Property> defaultProperties) {
		this.defaultProperties.clear();
		setDefaultProperties(defaultProperties.values());
	}

	/**
	 * Checks to see if the specified name exists in the property list.
	 * 
	 * @param name the name to search for.
	 * @return true if the name is in the property list.
	 */
	public boolean containsName(String name) {
		for (Property property : super.getValue()) {
			if (property.getName().equals(name)) return true;
		}
		return false;
	}

	// private methods

	private void addCreateField(boolean focus) {

		// field type is copied from the old create field (or the first field type) to preserve what the user last set

		Property.Type type = (createField != null) ? createField.getValue().getType() : types.get(0);
		PropertyField field = new PropertyField(types, type);
		field.setValidationVisible(false);
		field.addValueChangeListener(this);
		allFields.add(field);

		// the first field is set up as the create field for populating the list

		if (createField == null) {
			content.addComponent(field);
			createField = field;
		} else {

			// turn the previous create field into a delete field and add the new create field

			VaadinUtils.update(getUI(), () -> {

				// add the value of the previous create field to the property list

				Property property = createField.getValue();
				super.getValue().add(property);

				// change the createField from a create field into a delete field so that is can be used to delete the added property

				createField.setAction(Action.DELETE);
				createField.addActionListener((Button.ClickListener & Serializable)(Button.ClickEvent event) -> remove(property));

				// add the now delete field to the field set ...

				fields.add(createField);

				// .... add a new create field to the layout ....

				content.addComponent(field);
				createField = field;

				// focus on the new field if required ?

				if (focus) createField.focus();

				// and make sure everything listening for changes knows a property has been added

				fireValueChange(true);
			});

		}

	}

	// public methods

	/**
	 * Adds a group of properties as a single update.
	 */
	@Override
	public boolean addAll(Collection<Property> properties) {

		// combine the given properties with the default properties

		Map<String,Property> combinedProperties = new TreeMap<String,Property>();

		// load in the set of properties we've been given

		for (Property property : properties) {
			Property.Type type = property.getType();
			// Given properties win over defaults with the same name; types this field does not
			// allow are dropped.
			if ((type == Property.Type.DEFAULT) || (types.contains(type))) {
				combinedProperties.put(property.getName(), property);
			}
		}

		// load in the default properties only if the name is not already used

		for (Property property : defaultProperties.values()) {
			Property.Type type = property.getType();
			if ((type == Property.Type.DEFAULT) || types.contains(type)) {
				combinedProperties.putIfAbsent(property.getName(), property);
			}
		}

		// flatten the properties to a sorted list so that the fields can be sorted in order of type - environment, header, parameter, resource, template, variable

		TreeSet<Property> values = new TreeSet<Property>(new PropertyComparator());
		// Because the set uses PropertyComparator, two properties with the same type and name
		// collapse into one.
		values.addAll(combinedProperties.values());

		// now we iterate over the set adding these to the properties set and creating the new fields - note that field value changes are not being fired

		boolean updated = false;
		for (Property property : values) {
			if (property instanceof PropertyDefaults.Property) {
				// A default with no given property is added as a copy, so editing it does not
				// change the stored default.
				if (add(null, (PropertyDefaults.Property)property, false)) updated = true;
			} else {
				if (add(property, defaultProperties.get(property.getName()), false)) updated = true;
			}
		}

		// if we've updated the properties then ensure this is fired out as a change

		if (updated) fireValueChange(true);

		return updated;
	}

	@Override
	public boolean add(Property property) {
		return add(property, defaultProperties.get(property.getName()), true);
	}

	/**
	 * Adds a row only when the list accepts the property; rows with a default get a restore action
	 * instead of delete.
	 */
	private boolean add(Property property, PropertyDefaults.Property defaultValue, boolean fireChange) {

		PropertyList properties = super.getValue();
		boolean updated = false;

		// use a copy of the default property when no property is given
		Object o = ((property != null) ? property : new PropertyDefaults.Property(defaultValue));
		if (properties.add((Property)o)) {
			PropertyField field = new PropertyField((Property)o, types, showSecrets, defaultValue);
			field.setReadOnly(isReadOnly());
			if (defaultValue == null) {
				field.setAction(Action.DELETE);
				field.addActionListener((Button.ClickListener & Serializable)(Button.ClickEvent event) -> remove((Property)o));
			} else {
				field.setAction(Action.DEFAULT);
			}
			field.setValidationVisible(false);
			field.addValueChangeListener(this);
			fields.add(field);
			allFields.add(field);
			refreshFields();
			updated = true;
			if (fireChange) fireValueChange(true);
		}

		return updated;
	}

	private boolean removeAll(boolean fireChange) {

		boolean updated = false;

		for (Iterator<PropertyField> fields = this.fields.iterator(); fields.hasNext(); ) {
			PropertyField field = fields.next();
			if (remove(field)) updated = true;
			// Rows are removed through the iterator to avoid concurrent modification of fields.
			allFields.remove(field);
			fields.remove();
		}

		PropertyList properties = super.getValue();
		// After every row is removed the list should be empty; anything left had no row and is
		// logged and cleared.
		if (properties.size() > 0) {
			logger.error("{} unmapped properties found", Integer.toString(properties.size()));
			properties.clear();
		}

		if (updated && fireChange) fireValueChange(true);

		return updated;
	}

	public boolean remove(Property property) {
		return remove(property, true);
	}

	public boolean remove(Property property, boolean fireChange) {
		boolean removed = false;
		for (PropertyField field : fields) {

			// find the property field that holds the remove property

			if (field.getValue().equals(property)) {

				// this is the field to be deleted - remove it

				int i = content.getComponentIndex(field);
				removed = remove(field);

				// focus on the row that took the place of the removed row

				if (removed) {
					allFields.remove(field);
					fields.remove(field);
					try {
						PropertyField p = (PropertyField)content.getComponent(i);
						if ((p == createField) && createField.getValue().getName().isEmpty()) {
							p.focusName();
						} else {
							p.focusValue();
						}
					} catch (IndexOutOfBoundsException e) {
						logger.warn("unexpected error - {}", e.getMessage());
					}
				}

				break;

			}

		}
		if (removed && fireChange) fireValueChange(true);
		return removed;
	}

	private boolean remove(PropertyField field) {
		content.removeComponent(field);
		field.removeValueChangeListener(this);
		return super.getValue().remove(field.getValue());
	}

	/**
	 * Adds or removes the fields in the layout according to the permitted types.
	 */
	private void refreshFields() {
		int i = 0;
		for (PropertyField field : fields) {
			Property.Type type = field.getValue().getType();
			// DEFAULT and UNSET rows always stay visible; rows of types no longer permitted are
			// hidden but kept.
			if (types.contains(type) || (type == Property.Type.DEFAULT) || (type == Property.Type.UNSET)) {
				if (content.getComponentIndex(field) < 0) {
					content.addComponent(field, i);
				}
				i++;
			} else if (content.getComponentIndex(field) >= 0) {
				content.removeComponent(field);
			}
		}
	}

	public boolean update(Property property) {
		boolean updated = false;
		for (PropertyField field : fields) {
			Property prop = field.getValue();
			// Matches by name only and changes just the value of the first match.
			if (prop.getName().equals(property.getName())) {
				if (!prop.equals(property)) {
					prop.setValue(property.getValue());
					field.setValue(prop);
					updated = true;
				}
				break;
			}
		}
		return updated;
	}

	public void setTypes(List<Property.Type> types) {
		this.types.clear();
		this.types.addAll(types);
		super.getValue().setDefaultType((types.isEmpty()) ? null : types.get(0));
		for (PropertyField field : allFields) {
			field.setTypes(types);
		}
		refreshFields();
	}

	public void setShowSecrets(boolean showSecrets) {
		this.showSecrets = showSecrets;
	}

	// overridden methods

	@Override
	public boolean isEmpty() {
		return super.getValue().isEmpty();
	}

	@Override
	public void setReadOnly(boolean readOnly){
		super.setReadOnly(readOnly);
		for(PropertyField field :fields){
			field.setReadOnly(readOnly);
		}
		// In read-only mode the create row is hidden rather than disabled.
		createField.setVisible(!readOnly);
	}

	/**
	 * Returns the property list. Unless includeInherited is set, properties
	 * equal to their default property are left out.
	 * 
	 * @param includeInherited if true include all the default properties
	 * @return the property list
	 */
	public List<Property> getValue(boolean includeInherited) {
		if (includeInherited) {
			return super.getValue();
		} else {
			List<Property> properties = new ArrayList<Property>();
			for (Property value : super.getValue()) {
				// Properties equal to their default are inherited and left out.
				if (!value.equals(defaultProperties.get(value.getName()))) {
					properties.add(value);
				}
			}
			return properties;
		}
	}

	@Override
	public void setValue(PropertyList value) {
		// Replaces the whole list without firing per-row changes; a null value leaves it empty.
		removeAll(false);
		if (value != null) addAll(value);
	}

	@Override
	public void valueChange(com.vaadin.v7.data.Property.ValueChangeEvent event) {
		fireValueChange(true);
	}

}
