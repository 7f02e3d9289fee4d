package com.melrelix.core.property.schemas;

import com.melrelix.core.Property;
import com.melrelix.core.property.Schema;

/**
 * The schema of unmanaged properties: any name of type DEFAULT, set in groups and jobs, any value,
 * and it can be unset.
 */
public class Default extends Schema {

	public Default() {
		// isValid is not overridden, so the base check accepts every value under this schema.
		super("", Property.Type.DEFAULT, true, "Invalid property value", Scope.GROUP, Scope.JOB);
	}
}
