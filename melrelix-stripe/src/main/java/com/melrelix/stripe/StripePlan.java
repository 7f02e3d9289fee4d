/*
 * Wraps a Stripe Plan and reads extra plan data from the plan's string metadata map. The
 * constructor reads the "active" flag once. getFeatures follows a JSON array of feature names
 * stored under "features" and looks up each name's own metadata entry. getProperties turns every
 * other metadata entry into a Feature. Each entry value is parsed as a JSON array whose first
 * element is the value and whose second is the description, and the remaining getters pass through
 * to the wrapped Plan.
 */
package com.melrelix.stripe;

import com.stripe.model.Plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class StripePlan {
	
	public static class Property {
		private String name;
		private Object value;
		protected Property(String name, Object value) {			
			this.name = name;
			this.value = value;
		}
		public String getName() { return name; }
		public Object getValue() { return value; }
	}

	public static class Feature extends Property {
		private String description;
		protected Feature(String name) {
			this(name, true);
		}
		protected Feature(String name, Object value) {
			super(name, value);
			description = "";
		}
		/**
		 * An empty array gives value true and an empty description; for example [5, "users"] gives
		 * value 5 and description "users", and [5] gives value 5 with an empty description.
		 */
		protected Feature(String name, JSONArray data) {
			super(name, (data.length() > 0) ? data.get(0) : true);
			description = (data.length() > 1) ? data.getString(1) : "";
		}
		public String getDescription() { return description; }
	}
	
	public static final String PROPERTY_ACTIVE = "active";
	public static final String PROPERTY_FEATURES = "features";

	private Plan plan;
	private boolean active;

	public StripePlan(final Plan plan) {
		this.plan = plan;
		// apply active rule
		Map<String, String> metadata = plan.getMetadata();
		// A missing key means inactive, and parseBoolean yields true only for "true" in any letter
		// case, so "yes" or "1" also count as inactive.
		this.active = metadata.containsKey(PROPERTY_ACTIVE) ? Boolean.parseBoolean(metadata.get(PROPERTY_ACTIVE)) : false;
	}
	
	public Plan getPlan() {
		return plan;
	}
	
	public boolean isActive() { return this.active; }
	
	public List<Feature> getFeatures() {
		List<Feature> list = new ArrayList<Feature>();
		Map<String, String> metadata = getMetadata();
		String features = metadata.get(PROPERTY_FEATURES);
		if (features == null) return list;
		// The stored string must be a JSON array of names, such as ["api","storage"], or org.json
		// throws a JSONException; a listed name with no metadata entry of its own becomes a
		// Feature with value true.
		JSONArray array = new JSONArray(features);
		for(int i = 0; i < array.length(); i++) {
			String name = array.getString(i);
			String data = metadata.get(name);			
			if (data != null) list.add(new Feature(name, new JSONArray(data)));
			else list.add(new Feature(name));
		}
		return list;
	}

	public List<Property> getProperties() {
		List<Property> list = new ArrayList<Property>();
		Map<String, String> metadata = getMetadata();
		// The "active" and "features" keys are skipped because they drive isActive and
		// getFeatures; every other value must itself parse as a JSON array.
		for(String key : metadata.keySet()) {
			if (!key.equals(PROPERTY_ACTIVE) && !key.equals(PROPERTY_FEATURES)) {
				String data = metadata.get(key);
				if (data != null) list.add(new Feature(key, new JSONArray(data)));
				else list.add(new Feature(key));				
			}
		}
		return list;
	}
	
	// delegated plan interface
	public double getAmount() { return plan.getCurrency().equalsIgnoreCase("JPY") ? plan.getAmount().intValue() : (double) plan.getAmount().intValue() / 100.0; } // plan amount is in the smallest currency unit; converted to the main unit except for JPY
	public String getCurrency() { return plan.getCurrency(); }
	public String getId() { return plan.getId(); }
	public String getInterval() { return plan.getInterval(); }
	public Integer getIntervalCount() { return plan.getIntervalCount(); }
	public String getName() { return plan.getName(); }
	public boolean getLivemode() { return plan.getLivemode(); }
	/**
	 * A plan without a trial period reports 0 rather than null.
	 */
	public int getTrialPeriodDays() { Integer trialPeriodDays = plan.getTrialPeriodDays(); return (trialPeriodDays != null) ? trialPeriodDays.intValue() : 0; }
	public Map<String, String> getMetadata() { return plan.getMetadata(); }
	public String getStatementDescriptor() { return plan.getStatementDescriptor(); }
	@Deprecated public String getStatementDescription() { return plan.getStatementDescription(); }
}
