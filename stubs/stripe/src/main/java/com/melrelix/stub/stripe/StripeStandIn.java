/*
 * Stand-in for Stripe's API (the billing service of the web console's cloud mode), which stripe-java
 * reaches over the network. It is not Stripe: it takes no payments.
 */
package com.melrelix.stub.stripe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A small HTTP server on loopback that answers the calls the web console's StripeService (008)
 * makes through stripe-java 2.10.2 (point it here with {@code Stripe.overrideApiBase}):
 * <ul>
 * <li>{@code GET /v1/plans} and {@code GET /v1/plans/<id>}: the plan catalogue, read from a plans
 * file (by default the resource plans.json beside this class);</li>
 * <li>{@code POST /v1/customers}, {@code GET /v1/customers/<id>} and
 * {@code GET /v1/customers/<id>/cards/<card>}: customers it holds in memory;</li>
 * <li>{@code POST /v1/customers/<id>/subscriptions}, {@code POST /v1/subscriptions/<id>} (change of
 * plan) and {@code DELETE /v1/subscriptions/<id>} (cancel, at period end when asked).</li>
 * </ul>
 * It answers as an unpaid account: a customer has no card and no subscription. Card details sent
 * with a request are declined, and a paid plan needs a card on file, so only a test's own call to
 * {@link #addCard} or {@link #addSubscription} gives a customer either. Requests need a secret test
 * key ({@code sk_test_...}).
 */
public class StripeStandIn {

	public static final int DEFAULT_PORT = 12111;
	public static final String PLANS_RESOURCE = "plans.json";

	private final HttpServer server;
	private final Map<String, JSONObject> plans = new LinkedHashMap<>();
	private final Map<String, JSONObject> customers = new HashMap<>();
	private final Map<String, JSONObject> subscriptions = new HashMap<>();
	private int lastId = 0;

	/**
	 * Usage: {@code [port] [plans.json]}; port 12111 and the bundled plans by default.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StripeStandIn standIn;
		if (args.length > 1) {
			try (Reader plans = new FileReader(args[1], StandardCharsets.UTF_8)) {
				standIn = new StripeStandIn(port, plans);
			}
		} else {
			standIn = new StripeStandIn(port);
		}
		System.out.println("Stripe API stand-in on " + standIn.getApiBase() + " with plans " + standIn.plans.keySet());
	}

	/**
	 * Starts on the port (0 for any free one) with the bundled plans.
	 */
	public StripeStandIn(int port) throws IOException {
		this(port, new InputStreamReader(StripeStandIn.class.getResourceAsStream(PLANS_RESOURCE), StandardCharsets.UTF_8));
	}

	/**
	 * Starts on the port (0 for any free one) with the plans read from a plans file: a JSON object
	 * whose "plans" array holds Stripe plans.
	 */
	public StripeStandIn(int port, Reader plansReader) throws IOException {
		JSONArray array = new JSONObject(new JSONTokener(plansReader)).getJSONArray("plans");
		for (int i = 0; i < array.length(); i++) {
			JSONObject plan = array.getJSONObject(i);
			JSONObject metadata = plan.optJSONObject("metadata", new JSONObject());
			for (String key : metadata.keySet())
				if (!(metadata.get(key) instanceof String))
					metadata.put(key, metadata.get(key).toString());
			plan.put("object", "plan").put("livemode", false).put("created", now()).put("metadata", metadata);
			plans.put(plan.getString("id"), plan);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * @return the base URL to give stripe-java, e.g. http://127.0.0.1:12111
	 */
	public String getApiBase() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * For tests: puts a card on the customer's file and makes it the default card.
	 *
	 * @return the card id
	 */
	public synchronized String addCard(String customerId, String name, String brand, String last4) {
		JSONObject customer = customers.get(customerId);
		String id = nextId("card");
		JSONObject card = new JSONObject().put("id", id).put("object", "card").put("customer", customerId)
				.put("name", name).put("brand", brand).put("last4", last4).put("exp_month", 12)
				.put("exp_year", ZonedDateTime.now(ZoneOffset.UTC).getYear() + 1);
		add(customer.getJSONObject("cards"), card);
		customer.put("default_card", id).put("default_source", id);
		return id;
	}

	/**
	 * For tests: gives the customer a subscription to the plan.
	 *
	 * @return the subscription id
	 */
	public synchronized String addSubscription(String customerId, String planId) {
		return subscribe(customers.get(customerId), plans.get(planId)).getString("id");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.substring(1).split("/");
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		if (method.equals("POST"))
			params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String key = exchange.getRequestHeaders().getFirst("Authorization");
		if (key == null || !key.startsWith("Bearer sk_test_")) {
			error(exchange, 401, "invalid_request_error", "Invalid API Key provided: a secret test key is needed");
			return;
		}
		int n = parts.length;
		if (n < 2 || !parts[0].equals("v1")) {
			unknown(exchange, method, path);
			return;
		}
		switch (parts[1]) {
		case "plans":
			if (n == 2 && method.equals("GET")) {
				JSONObject list = list("/v1/plans");
				for (JSONObject plan : plans.values())
					add(list, plan);
				reply(exchange, list);
			} else if (n == 3 && method.equals("GET")) {
				JSONObject plan = find(exchange, plans, "plan", parts[2]);
				if (plan != null)
					reply(exchange, plan);
			} else {
				unknown(exchange, method, path);
			}
			break;
		case "customers":
			if (n == 2 && method.equals("POST")) {
				reply(exchange, createCustomer(params));
				return;
			}
			JSONObject customer = n > 2 ? find(exchange, customers, "customer", parts[2]) : null;
			if (customer == null) {
				if (n <= 2)
					unknown(exchange, method, path);
			} else if (n == 3 && method.equals("GET")) {
				reply(exchange, customer);
			} else if (n == 5 && parts[3].equals("cards") && method.equals("GET")) {
				JSONObject card = find(exchange, items(customer.getJSONObject("cards")), "card", parts[4]);
				if (card != null)
					reply(exchange, card);
			} else if (n == 4 && parts[3].equals("subscriptions") && method.equals("POST")) {
				JSONObject plan = plan(exchange, customer, params);
				if (plan != null)
					reply(exchange, subscribe(customer, plan));
			} else {
				unknown(exchange, method, path);
			}
			break;
		case "subscriptions":
			JSONObject subscription = n == 3 ? find(exchange, subscriptions, "subscription", parts[2]) : null;
			if (subscription == null) {
				if (n != 3)
					unknown(exchange, method, path);
			} else if (method.equals("POST")) {
				// Only the plan is swapped here, and the period and status stay as they were.
				// Stripe prorates the change and starts a new billing period when the interval
				// differs.
				JSONObject plan = plan(exchange, customers.get(subscription.getString("customer")), params);
				if (plan != null)
					reply(exchange, subscription.put("plan", plan));
			} else if (method.equals("DELETE")) {
				reply(exchange, cancel(subscription, Boolean.parseBoolean(params.get("at_period_end"))));
			} else {
				unknown(exchange, method, path);
			}
			break;
		default:
			unknown(exchange, method, path);
		}
	}

	/**
	 * Only email and description are kept here. A card, source or plan sent with a new customer is
	 * ignored, whereas Stripe would attach the card and start the subscription.
	 */
	private JSONObject createCustomer(Map<String, String> params) {
		String id = nextId("cus");
		JSONObject customer = new JSONObject().put("id", id).put("object", "customer").put("created", now())
				.put("livemode", false).put("email", params.get("email")).put("description", params.get("description"))
				.put("metadata", new JSONObject()).put("cards", list("/v1/customers/" + id + "/cards"))
				.put("subscriptions", list("/v1/customers/" + id + "/subscriptions"));
		customers.put(id, customer);
		return customer;
	}

	/**
	 * The plan a subscription request names, or null when it is refused (the error is sent): card
	 * details are declined, and a paid plan needs a card on file.
	 */
	private JSONObject plan(HttpExchange exchange, JSONObject customer, Map<String, String> params) throws IOException {
		for (String name : params.keySet()) {
			if (name.equals("card") || name.startsWith("card[") || name.equals("source") || name.startsWith("source[")) {
				error(exchange, 402, "card_error", "Your card was declined.");
				return null;
			}
		}
		JSONObject plan = find(exchange, plans, "plan", params.get("plan"));
		if (plan != null && plan.getInt("amount") > 0 && customer.optString("default_card", "").isEmpty()) {
			error(exchange, 400, "invalid_request_error", "This customer has no attached payment source");
			return null;
		}
		return plan;
	}

	private JSONObject subscribe(JSONObject customer, JSONObject plan) {
		long start = now();
		ChronoUnit unit = ChronoUnit.valueOf(plan.getString("interval").toUpperCase() + "S");
		long end = ZonedDateTime.now(ZoneOffset.UTC).plus(plan.optInt("interval_count", 1), unit).toEpochSecond();
		// Every subscription here starts active for one full interval, and a plan's
		// trial_period_days is ignored. Stripe would start it as trialing until the trial ends.
		JSONObject subscription = new JSONObject().put("id", nextId("sub")).put("object", "subscription")
				.put("customer", customer.getString("id")).put("plan", plan).put("quantity", 1).put("status", "active")
				.put("created", start).put("start", start).put("current_period_start", start)
				.put("current_period_end", end).put("cancel_at_period_end", false).put("metadata", new JSONObject());
		subscriptions.put(subscription.getString("id"), subscription);
		add(customer.getJSONObject("subscriptions"), subscription);
		return subscription;
	}

	/**
	 * At period end the subscription stays active until then; otherwise it ends now and leaves the
	 * customer.
	 */
	private JSONObject cancel(JSONObject subscription, boolean atPeriodEnd) {
		subscription.put("canceled_at", now());
		if (atPeriodEnd) {
			subscription.put("cancel_at_period_end", true);
		} else {
			subscription.put("status", "canceled").put("ended_at", now());
			JSONObject list = customers.get(subscription.getString("customer")).getJSONObject("subscriptions");
			JSONArray data = list.getJSONArray("data");
			for (int i = 0; i < data.length(); i++)
				if (data.getJSONObject(i) == subscription)
					data.remove(i);
			count(list);
		}
		return subscription;
	}

	private static JSONObject list(String url) {
		return count(new JSONObject().put("object", "list").put("url", url).put("has_more", false).put("data", new JSONArray()));
	}

	private static void add(JSONObject list, JSONObject item) {
		list.getJSONArray("data").put(item);
		count(list);
	}

	/** stripe-java 2.10.2 reads a card list's size from "count". */
	private static JSONObject count(JSONObject list) {
		int size = list.getJSONArray("data").length();
		return list.put("count", size).put("total_count", size);
	}

	private static Map<String, JSONObject> items(JSONObject list) {
		Map<String, JSONObject> items = new HashMap<>();
		for (Object item : list.getJSONArray("data"))
			items.put(((JSONObject) item).getString("id"), (JSONObject) item);
		return items;
	}

	private JSONObject find(HttpExchange exchange, Map<String, JSONObject> map, String kind, String id) throws IOException {
		JSONObject object = id != null ? map.get(id) : null;
		if (object == null)
			error(exchange, 404, "invalid_request_error", "No such " + kind + ": " + id);
		return object;
	}

	private String nextId(String prefix) {
		// Ids here are sequential, e.g. the first customer is cus_standin000001, unlike Stripe's
		// random ids.
		return String.format("%s_standin%06d", prefix, ++lastId);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	/** Form or query parameters, e.g. card[name]=A+B gives "card[name]" → "A B". */
	private static Map<String, String> params(String text) {
		Map<String, String> params = new LinkedHashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int i = pair.indexOf('=');
				String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
				params.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void unknown(HttpExchange exchange, String method, String path) throws IOException {
		error(exchange, 404, "invalid_request_error", "Unrecognized request URL (" + method + ": " + path + ")");
	}

	private static void error(HttpExchange exchange, int status, String type, String message) throws IOException {
		JSONObject error = new JSONObject().put("type", type).put("message", message);
		if (type.equals("card_error"))
			error.put("code", "card_declined").put("decline_code", "generic_decline");
		send(exchange, status, new JSONObject().put("error", error));
	}

	private void reply(HttpExchange exchange, JSONObject body) throws IOException {
		send(exchange, 200, body);
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("Request-Id", "req_standin" + System.nanoTime());
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
