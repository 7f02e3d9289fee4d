/*
 * Tests StripeService against a local StripeStandIn server that starts on a free port. The setup
 * sets the key properties, builds the service and then points the Stripe library at the server's
 * API base, so every later Stripe call goes there. The tests cover the plan catalogue and its
 * order, a customer without a card who cannot subscribe, and a subscription that a test adds
 * straight to the server, which the service changes and then cancels. Each test makes its own
 * customer with a distinct email, so their state does not mix.
 */
package com.melrelix.stripe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.user.User;
import com.melrelix.stub.stripe.StripeStandIn;
import com.stripe.Stripe;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Subscription;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * StripeService against the Stripe API stand-in (stubs/stripe), which answers unpaid: no card, no
 * subscription, except what a test gives a customer.
 */
class StripeServiceTest {

	/**
	 * The server and the service are shared by all tests and started only once.
	 */
	private static StripeStandIn stripe;
	private static StripeService service;

	@BeforeAll
	static void start() throws Exception {
		stripe = new StripeStandIn(0);
		System.setProperty(StripeService.STRIPE_API_KEY, "sk_test_standin");
		System.setProperty(StripeService.STRIPE_PUBLIC_KEY, "pk_test_standin");
		service = new StripeService();
		Stripe.overrideApiBase(stripe.getApiBase());
	}

	@AfterAll
	static void stop() {
		stripe.stop();
		// Clearing the properties keeps the keys from leaking into other tests in the same JVM.
		System.clearProperty(StripeService.STRIPE_API_KEY);
		System.clearProperty(StripeService.STRIPE_PUBLIC_KEY);
	}

	/** a user with a Stripe customer of its own */
	private static User customer(String email) throws Exception {
		// The new customer's id is stored as the CUSTOMER_ID property, and the subscription test
		// reads it back to seed the server.
		User user = new User(email, "Dee Doe");
		user.setProperty(StripeService.CUSTOMER_ID, service.createCustomer(user).getId());
		return user;
	}

	@Test
	void plansComeFromTheCatalogueDearestFirst() {
		assertFalse(service.isLive());
		List<StripePlan> plans = service.getPlans();
		// Dearest first: team at 29.0, then starter, then free.
		assertEquals(List.of("team", "starter", "free"), plans.stream().map(StripePlan::getId).collect(Collectors.toList()));
		StripePlan team = plans.get(0);
		assertTrue(team.isActive());
		// starter is listed although it is not active.
		assertFalse(plans.get(1).isActive());
		assertEquals(29.0, team.getAmount());
		assertEquals(14, team.getTrialPeriodDays());
		assertEquals(List.of("Jobs", "Calendars", "Job flows"),
				team.getFeatures().stream().map(StripePlan.Feature::getDescription).collect(Collectors.toList()));
		assertEquals(100, team.getFeatures().get(0).getValue());
		assertEquals("Free", service.getPlan("free").getName());
		// An unknown plan id gives null rather than an exception.
		assertNull(service.getPlan("gold"));
	}

	@Test
	void anUnpaidCustomerHasNoCardAndCannotSubscribe() throws Exception {
		// A user with no CUSTOMER_ID property also gets null, just like a customer without a card.
		assertNull(service.getCard(new User("nobody@example.com", "No Body")));
		User user = customer("dee@example.com");
		assertNull(service.getCard(user));
		assertNull(service.getSubscription(user));
		// Without a card, the plan change fails with InvalidRequestException; with card details,
		// the server declines with CardException, and the check after that shows no subscription
		// was left behind.
		assertThrows(InvalidRequestException.class, () -> service.updateSubscription(user, "team"));
		assertThrows(CardException.class,
				() -> service.updateSubscription(user, "team", "Dee Doe", "4242424242424242", "12", "2030", "123"));
		assertNull(service.getSubscription(user));
	}

	@Test
	void aSubscriptionATestGivesIsCancelledAtPeriodEnd() throws Exception {
		User user = customer("eve@example.com");
		String customerId = user.getProperty(StripeService.CUSTOMER_ID);
		// The card and the starter subscription go straight into the server, so updateSubscription
		// has a plan to change to team.
		stripe.addCard(customerId, "Eve Doe", "Visa", "4242");
		assertEquals("4242", service.getCard(user).getLast4());
		stripe.addSubscription(customerId, "starter");
		service.updateSubscription(user, "team");
		assertEquals("team", service.getSubscription(user).getPlan().getId());

		// Cancelling keeps the subscription until the period ends: it is still returned, marked to
		// cancel at period end, with a cancel time before the period end.
		service.cancelSubscription(user);
		Subscription subscription = service.getSubscription(user);
		assertTrue(subscription.getCancelAtPeriodEnd());
		assertNotNull(subscription.getCanceledAt());
		assertTrue(subscription.getCurrentPeriodEnd() > subscription.getCanceledAt());
	}
}
