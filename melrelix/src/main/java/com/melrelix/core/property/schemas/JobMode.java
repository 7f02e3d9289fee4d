package com.melrelix.core.property.schemas;

import com.melrelix.core.Property;
import com.melrelix.core.job.Job;
import com.melrelix.core.property.Schema;

/**
 * The schema of the group property that sets the mode of the jobs in a group: enabled, bypass or
 * disabled.
 */
public class JobMode extends Schema {

	public JobMode() {
		super(Job.Mode.propertyName, Property.Type.SYSTEM, true, "Job mode must be enabled, bypass or disabled",
				Scope.GROUP);
	}

	@Override
	public boolean isValid(String value) {
		try {
			// Surrounding spaces and case are ignored, so " Bypass " is valid and normalise stores
			// it as "bypass".
			Job.Mode.valueOf(value.trim().toUpperCase());
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public String normalise(String value) {
		return value.trim().toLowerCase();
	}
}
