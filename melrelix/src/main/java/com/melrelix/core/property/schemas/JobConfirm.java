package com.melrelix.core.property.schemas;

import com.melrelix.core.Property;
import com.melrelix.core.property.Schema;

/**
 * The schema of the property that asks for confirmation before a job is started: enabled or
 * disabled, on a group or a job.
 */
public class JobConfirm extends Schema {

	public JobConfirm() {
		super(":job-confirm", Property.Type.SYSTEM, true, "Job confirm must be enabled or disabled", Scope.GROUP,
				Scope.JOB);
	}

	@Override
	public boolean isValid(String value) {
		// Case and surrounding whitespace are ignored, so " Enabled " is valid; a null value
		// throws.
		return value.trim().equalsIgnoreCase("enabled") || value.trim().equalsIgnoreCase("disabled");
	}

	@Override
	public String normalise(String value) {
		// Gives the stored form: " Enabled " becomes "enabled". Meant for values that passed
		// isValid.
		return value.trim().toLowerCase();
	}
}
