/*
 * Wraps Stripe API calls for application users. The constructor reads the secret and public keys
 * from configuration, requires both to be test keys or both live, and then sets the global
 * Stripe.apiKey used by every later static Stripe call. Users are linked to Stripe customers
 * through their "stripeId" property, which getCustomer resolves; the card, cancellation and
 * subscription methods build on it. Three public updateSubscription overloads build a parameter
 * map and funnel into one private method that updates the first subscription or creates one. Plan
 * lookups wrap results in StripePlan and swallow errors, returning null or an empty list.
 */
package com.melrelix.stripe;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.user.User;
import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.StripeException;
import com.stripe.model.Card;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCardCollection;
import com.stripe.model.Plan;
import com.stripe.model.PlanCollection;
import com.stripe.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class StripeService {

	final static Logger logger = LogUtils.getLogger(StripeService.class);
	
	@StringConfig.Annotation(secret = true)
	public static final String STRIPE_API_KEY = "stripe.api.key";

	@StringConfig.Annotation
	public static final String STRIPE_PUBLIC_KEY = "stripe.public.key";
	
	static {
		// Runs once when the class loads, so this registration happens before any constructor
		// reads the keys through Configs.get.
		Configs.addConfigs(StripeService.class);
	}

	public static final String PROPERTY_EMAIL = "email";
	public static final String PROPERTY_DESCRIPTION = "description";
	public static final String PROPERTY_PLAN = "plan";
	public static final String PROPERTY_CARD = "card";
	public static final String PROPERTY_NAME = "name";
	public static final String PROPERTY_NUMBER = "number";
	public static final String PROPERTY_EXP_MONTH = "exp_month";
	public static final String PROPERTY_EXP_YEAR = "exp_year";
	public static final String PROPERTY_CVC = "cvc";
	public static final String PROPERTY_AT_PERIOD_END = "at_period_end";
	public static final String PROPERTY_TEST_CARD_NUMBER = "testCardNumber";
	public static final String PROPERTY_TEST_CARD_NAME = "Dummy card";
	public static final String CUSTOMER_ID = "stripeId";
	/**
	 * Matched anywhere inside each key to decide between test and live mode.
	 */
	public static final String TEST_KEY = "_test_";
	
	private String publicKey;
	private boolean live;
	
	public StripeService() throws StripeException {
		String stripeKey = (String) Configs.get(STRIPE_API_KEY);
		if (StringUtils.isNullOrEmpty(stripeKey)) {
			String logMessage = Localise.format("undefined api key - %s", STRIPE_API_KEY);
			logger.error(logMessage);
			throw new APIConnectionException(logMessage);
		}
		this.publicKey = (String) Configs.get(STRIPE_PUBLIC_KEY);
		if (StringUtils.isNullOrEmpty(this.publicKey)) {
			String logMessage = Localise.format("undefined public key - %s", STRIPE_PUBLIC_KEY);
			logger.error(logMessage);
			throw new APIConnectionException(logMessage);
		}
		// Both keys containing the marker means test mode, exactly one means a mismatch error, and
		// neither means live mode.
		if (stripeKey.contains(TEST_KEY) && publicKey.contains(TEST_KEY)) {
			this.live = false;
		} else if (stripeKey.contains(TEST_KEY) || publicKey.contains(TEST_KEY)) {
			String logMessage = "api & public key mismatch";
			logger.error(logMessage);
			throw new APIConnectionException(logMessage);
		} else {
			this.live = true;
		}
		// Set only after every check passes, so a failed construction leaves the global key
		// unchanged; because the field is static, the most recently constructed instance decides
		// the key for all instances.
		Stripe.apiKey = stripeKey;
	}

	public String getPublicKey() {
		return this.publicKey;
	}
	
	public boolean isLive() {
		return this.live;
	}

	public Customer createCustomer(User user) throws StripeException {
		Map<String, Object> customerParams = new HashMap<String, Object>();
		// The user's name is sent as the customer email.
		customerParams.put(PROPERTY_EMAIL, user.getName());
		customerParams.put(PROPERTY_DESCRIPTION, user.getDescription());
		return Customer.create(customerParams);
	}

	/**
	 * Returns null when the user has no "stripeId" property; no customer is created here.
	 */
	public Customer getCustomer(User user) throws StripeException {
		Customer customer = null;
		String customerId = user.getProperty(CUSTOMER_ID);
		if (!StringUtils.isNullOrEmpty(customerId)) {
			customer = Customer.retrieve(customerId);
		} 
		return customer;
	}

	/**
	 * Returns null when there is no customer, no card collection, a zero card count, or no default
	 * card id; otherwise it fetches the default card through the customer's card collection.
	 */
	public Card getCard(User user) throws StripeException {
		Customer customer = getCustomer(user);
		if (customer == null) return null;
		String defaultCard = null;
		CustomerCardCollection cards = customer.getCards();
		if (cards != null) {
			if (cards.getCount() > 0) defaultCard = customer.getDefaultCard();
		}
		if (StringUtils.isNullOrEmpty(defaultCard)) return null;
		return customer.getCards().retrieve(defaultCard);
	}

	/**
	 * Both missing-customer and missing-subscription cases throw APIException. The cancel request
	 * sets at_period_end so the subscription runs to the end of its current period, and the
	 * returned customer is the object fetched before cancelling.
	 */
	public Customer cancelSubscription(User user) throws StripeException {
		Customer customer = getCustomer(user);
		if (customer == null) throw new APIException("undefined customer id", "", -1, null);
		Subscription subscription = getSubscription(customer);
		if (subscription == null) throw new APIException("customer has no subscription", "", -1, null);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(PROPERTY_AT_PERIOD_END, true);
		subscription.cancel(parameters);
		return customer;
	}

	public Customer updateSubscription(User user, String plan) throws StripeException {
		return updateSubscription(user, plan, null);
	}
	
	public Customer updateSubscription(User user, String plan, String card) throws StripeException {
		Map<String, Object> customerParams = new HashMap<String, Object>();
		customerParams.put(PROPERTY_PLAN, plan);
		// A null or empty card string leaves the "card" parameter out of the request entirely.
		if (!StringUtils.isNullOrEmpty(card)) customerParams.put(PROPERTY_CARD, card);
		return updateSubscription(user, customerParams);
	}

	/**
	 * Raw card details are nested as a map under the "card" key, and the expiry month and year are
	 * passed as strings.
	 */
	public Customer updateSubscription(User user, String plan, String name, String number, String expiryMonth, String expiryYear, String cvc) throws StripeException {
		Map<String, Object> customerParams = new HashMap<String, Object>();
		customerParams.put(PROPERTY_PLAN, plan);
		Map<String, Object> cardParams = new HashMap<String, Object>();
		cardParams.put(PROPERTY_NAME, name);
		cardParams.put(PROPERTY_NUMBER, number);
		cardParams.put(PROPERTY_EXP_MONTH, expiryMonth);
		cardParams.put(PROPERTY_EXP_YEAR, expiryYear);
		cardParams.put(PROPERTY_CVC, cvc);
		customerParams.put(PROPERTY_CARD, cardParams);
		return updateSubscription(user, customerParams);
	}

	/**
	 * The same parameter map is used whether the first existing subscription is updated or a new
	 * one is created.
	 */
	private Customer updateSubscription(User user, Map<String, Object> customerParams) throws StripeException {
		Customer customer = getCustomer(user);
		if (customer == null) throw new APIException("undefined customer id", "", -1, null);
		Subscription subscription = getSubscription(customer);
		if (subscription != null) {
			subscription.update(customerParams);
		} else {
			customer.createSubscription(customerParams);
		}
		return customer;
	}

	public Subscription getSubscription(User user) throws StripeException {
		final Customer customer = getCustomer(user);
		return (customer != null) ? getSubscription(customer) : null;
	}

	/**
	 * Only the first subscription in the customer's list is considered; any others are ignored.
	 */
	public Subscription getSubscription(Customer customer) {
		final List<Subscription> subscriptions = customer.getSubscriptions().getData();
		if (subscriptions.size() > 0) return subscriptions.get(0);
		return null;
	}
	
	/**
	 * A Stripe APIException, such as an unknown plan id, returns null quietly, while any other
	 * exception is logged before null is returned.
	 */
	public StripePlan getPlan(String planId) {
		try {
			Plan plan = Plan.retrieve(planId);
			return new StripePlan(plan);
		} catch (APIException ae) {
			// ignore - plan not available
		} catch (Exception e) {
			logger.error("unexpected exception - {}", e.getMessage());
		}
		return null;
	}
	
	public List<StripePlan> getPlans() {
		final ArrayList<StripePlan> list = new ArrayList<StripePlan>();
		try {
			final PlanCollection plans = Plan.all(new HashMap<String, Object>());
			for(final Plan plan : plans.getData()) {
				final StripePlan stripePlan = new StripePlan(plan);
				// keep the list ordered by descending amount
				int index = 0;
				while((index < list.size()) && (list.get(index).getAmount() > stripePlan.getAmount())) index++;
				// The scan skips plans with a strictly higher amount, so the new plan is placed
				// before the first plan of equal or lower amount; for example adding 15 to [20,
				// 10] stops at index 1 and gives [20, 15, 10], and a later plan with an amount
				// equal to an earlier one is placed ahead of it.
				if (index < list.size()) list.add(index, stripePlan);
				else list.add(stripePlan);
			}
		} catch (APIException ae) {
			// ignore
		} catch (Exception e) {
			logger.error("unexpected exception - {}", e.getMessage());
			// Unexpected errors discard any partly built list, while an APIException keeps the
			// plans already added.
			list.clear();
		}
		return list;
	}
}
