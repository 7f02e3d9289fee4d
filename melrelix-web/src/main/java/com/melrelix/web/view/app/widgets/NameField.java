package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.core.security.ACL;
import com.melrelix.web.view.app.data.NameData;
import com.vaadin.event.FieldEvents;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Text field holding a slash-separated name, validated against NameData by mode: SELECT needs an
 * existing name of the field's type, CREATE and UPDATE need a free one.
 */
public class NameField extends TextField {

	public enum Mode { CREATE, UPDATE, SELECT }

	// fields

	private NameData data = null;
	/**
	 * SELECT is the default, so only READ permission is checked unless setMode is called.
	 */
	private Mode mode = Mode.SELECT;
	private Name self = null;
	private boolean wildcards = false;
	private boolean wildcardsRecursive = false;
	private NameData.Type type = null;
	private NameData.Type defaultType = null;
	private NameValidator validator;

	// constructors

	public NameField() {
		init();
	}

	public NameField(String caption) {
		setCaption(caption);
		init();
	}

	private void init() {
		validator = new NameValidator();
		addValidator(validator);
		// setName(name, type) with a mismatched type turns validation off; the first blur turns it
		// back on and re-fires the value so the form sees the name.
		addBlurListener((FieldEvents.BlurListener & Serializable) (FieldEvents.BlurEvent event) -> {
			if (! validator.isEnabled()) {
				validator.setEnabled(true);
				fireValueChange(false); // notify form of the non-null name
			}
		});
	}

	// get/set methods

	public Name getName() { return (! isEmpty()) ? Name.parse(getValue()) : null; }

	/**
	 * Sets the name for this field using the preset default type.
	 */
	public void setName(Name name) {
		setName(name, defaultType);
	}

	/**
	 * Sets the name for this field with the given type. Validation is only enabled
	 * if the given type matches the type of this field.
	 */
	public void setName(Name name, NameData.Type type) {
		if (name != null) {
			String value = name.toString();
			// Group names are shown with a trailing slash, so "/a/b" set as a GROUP becomes
			// "/a/b/"; ROOT is left as is.
			if ((!name.equals(Name.ROOT)) && (type == NameData.Type.GROUP) && (!value.endsWith("/"))) {
				value += "/";
			}
			setValue(value);
		} else {
			clear();
		}
		// Validation is on only when the given type is this field's type, so a name of another
		// type can be shown without being flagged.
		validator.setEnabled(this.type == type);
	}

	public void setData(NameData data) { this.data = data; }

	public void setMode(Mode mode) { this.mode = mode; }

	@Override
	public void setRequired(boolean required) {
		super.setRequired(required);
		// Re-applies the current mode after the required flag changes.
		setMode(mode);
	}

	public void setSelf(Name self) { this.self = self; }

	public void setType(NameData.Type type) { this.type = type; }

	/**
	 * Sets the type used when a name is set without a type.
	 * 
	 * @param type the default type.
	 */
	public void setDefaultType(NameData.Type type) {
		this.defaultType = type;
	}

	/**
	 * Specify whether selection wildcards can be used. This has no effect when 
	 * the mode != SELECT.
	 * 
	 * @param wildcards if selection wildcards are permitted.
	 */
	public void setWildcards(boolean wildcards) {
		this.wildcards = wildcards;
		// Plain wildcards always clear the recursive flag; setWildcardsRecursive sets both.
		this.wildcardsRecursive = false;
	}

	/**
	 * Specify whether recursive selection wildcards can be used. This has no effect when 
	 * the mode != SELECT.
	 * 
	 * @param wildcards if recursive selection wildcards are permitted.
	 */
	public void setWildcardsRecursive(boolean wildcards) {
		this.wildcards = wildcards;
		this.wildcardsRecursive = wildcards;
	}

	// private classes
	/**
	 * Validator checking the name, its access permissions and whether it exists.
	 */
	private class NameValidator implements Validator {
		private boolean enabled = true;

		public boolean isEnabled() { return enabled; }

		public void setEnabled(boolean enabled) { this.enabled = enabled; }

		@Override
		public void validate(Object value) throws InvalidValueException {
			// An empty value is never flagged here; emptiness is left to the required check.
			if (enabled && (! StringUtils.isNullOrEmpty(value))) {

				Name name = Name.parse((String)value);

				// general validation

				if ((name == null) || (! ((String)value).startsWith("/"))) {
					throw new InvalidValueException(Localise.format("Invalid name"));
				}

				// check permissions

				if ((mode != Mode.SELECT) && (! isReadOnly())) {
					if (!data.hasPermission(name, ACL.Permission.WRITE)) {
						throw new InvalidValueException(Localise.format("Insufficient access"));
					}
				} else {
					if (! data.hasPermission(name, ACL.Permission.READ)) {
						throw new InvalidValueException(Localise.format("Insufficient access"));
					}
				}

				// assemble types assigned to this name

				Set<NameData.Type> types = new HashSet<NameData.Type>();
				
				// A group may also hold properties; jobs and calendars are checked only when the
				// name is not a group, and an ACL may sit on any of them.
				if (data.isGroup(name)) {
					types.add(NameData.Type.GROUP);
					if (data.properties.containsKey(name)) types.add(NameData.Type.PROPERTY);
				} else if (data.jobs.containsKey(name)) {
					types.add(NameData.Type.JOB);
				} else if (data.calendars.containsKey(name)) {
					types.add(NameData.Type.CALENDAR);
				}

				if (data.acls.containsKey(name)) types.add(NameData.Type.ACL);

				// check name exists (select) or doesn't exist (create/update)

				boolean exists = !types.isEmpty();
				
				if (mode == Mode.SELECT) {

					if (!exists) {

						// name doesn't exist

						if (name.isWildcardRecursive()) {
							if (wildcardsRecursive) {
								// A wildcard that matches nothing is still accepted if its parent
								// group exists; a root-level wildcard checks ROOT.
								if (! data.isGroup(name.isRootGroup() ? Name.ROOT : name.getGroup())) {
									throw new InvalidValueException(Localise.format("Group does not exist"));
								}
							} else {
								throw new InvalidValueException(Localise.format("Recursive wildcards not supported"));
							}
						} else if (name.isWildcard()) {
							if (wildcards) {
								if (! data.isGroup(name.isRootGroup() ? Name.ROOT : name.getGroup())) {
									throw new InvalidValueException(Localise.format("Group does not exist"));
								}
							} else {
								throw new InvalidValueException(Localise.format("Wildcards not supported"));
							}
						} else {
							throw new InvalidValueException(Localise.format("Name does not exist"));
						}

					} else {

						// check name selected not 'self'

						if (name.equals(self)) {
							throw new InvalidValueException(Localise.format("Cannot select self"));
						}

						// check name is the correct type

						if (!types.contains(type)) {
							// type must be set before validating in SELECT mode, or this line
							// dereferences null.
							throw new InvalidValueException(Localise.format("Name not a %s", type.toString().toLowerCase()));
						}

						// check permission

						if (! data.hasPermission(name, ACL.Permission.READ)) {
							throw new InvalidValueException(Localise.format("Insufficient access"));
						}

					}

				} else { // create or update

					if (exists) {

						if (type == NameData.Type.ACL) {
							// ACL is ok with other types assigned to name
							exists = types.contains(type);
						} else if (type == NameData.Type.PROPERTY) {
							// property is ok with other types assigned to name - except for group
							exists = types.contains(type) || (!types.contains(NameData.Type.GROUP));
						} else { // the name only counts as free if just an ACL is assigned to it
							// For other types the name is free only when its sole assigned type is
							// ACL, e.g. {ACL} is free but {JOB, ACL} is not.
							exists = (! types.contains(NameData.Type.ACL)) || (types.size() != 1);
						}
						// When updating, the record's own name does not clash with itself.
						if (exists && (mode == Mode.UPDATE) && name.equals(self)) {
							// if the name exists and it is this name then ignore it
							exists = false;
						}

					}

					if (exists) {
						throw new InvalidValueException(Localise.format("Name already exists"));
					}

				}

			}
		}

	}

}
