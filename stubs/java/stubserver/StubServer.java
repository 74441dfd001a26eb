// Stand-in for the missions backend, which can't be had here: the REST server that SSRequest talks to
// (users and sessions, missions and reservations, shopping lists, price lists, price submissions,
// stats) and the store API that Store.loadDetail reads. It answers in the wrapped form
// {httpStatus, message, body}; its state lives in memory, seeded from stubs/data.json.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the paths the app calls under {@code <baseUrl>/api/} and {@code <baseUrl>/store-api/}.
 * Tests start it in-process on a free port with {@code start(0)}, point the app at {@link #baseUrl()},
 * read what it received with {@link #rows(String)} and {@link #stop()} it; main() starts it on 8080.
 */
public class StubServer implements HttpHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String ADMIN = "admin@company.example";
	private static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;
	/** A submitted mission passes from this credibility score (percent of credible prices) on. */
	private static final double PASS_SCORE = 60;
	/** On-site missions, which users create themselves, last this many days. */
	private static final int ONSITE_DAYS = 7;

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** The whole state: the data file's collections plus what the app sends. */
	private final ObjectNode db;
	private final Map<String, Long> sessions = new HashMap<>();
	private final Map<Long, byte[]> profileImages = new HashMap<>();
	private long nextId = 10000;

	private StubServer(int port) throws IOException {
		db = (ObjectNode) MAPPER.readTree(new File("stubs/data.json"));
		for (String name : new String[] {"lists", "items", "reservations", "priceSubmissions", "customData", "badData",
				"feedback", "swaps", "images", "passwordResets"}) {
			db.putArray(name);
		}
		long now = System.currentTimeMillis();
		for (JsonNode n : table("missions")) {
			ObjectNode m = (ObjectNode) n;
			m.put("collectionStart", now).put("collectionEnd", now + m.path("collectionDays").asLong() * DAY);
			m.put("listId", newList(0, m.path("missionTitle").asText(), 0));
			for (JsonNode i : m.remove("items")) {
				addItem(m.path("listId").asLong(), product(i.path("upcFamilyId").asLong()), i.path("quantity").asDouble(),
						i.path("note").asText(), i.path("photoRequired").asBoolean(), 0);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.setExecutor(executor);
		http.start();
	}

	/** Starts the server on the port (0: a free one), seeded from stubs/data.json. */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/**
	 * A copy of one collection of the state: users, stores, products, missions, lists, items,
	 * reservations, priceSubmissions, customData, badData, feedback, swaps, images, passwordResets.
	 */
	public synchronized ArrayNode rows(String name) {
		return table(name).deepCopy();
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Missions stub server: " + server.baseUrl() + "api/ and " + server.baseUrl() + "store-api/");
	}

	// HTTP

	private static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** One request: its path (double slashes made single), query (also one baked into the path), body and user. */
	private class Call {
		final String method, path, sessionKey;
		final Map<String, String> query = new HashMap<>();
		final byte[] bytes;
		final JsonNode body;
		ObjectNode user;
		Matcher m;

		Call(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = URLDecoder.decode(ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/"), StandardCharsets.UTF_8);
			String rawQuery = ex.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("[&?]")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			bytes = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-type"));
			body = type.contains("json") && bytes.length > 0 ? MAPPER.readTree(bytes) : MAPPER.createObjectNode();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String key = null;
			if (auth != null && auth.startsWith("Basic ")) {
				String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
				Long id = pair.length == 2 ? sessions.get(pair[1]) : null;
				ObjectNode u = id == null ? null : byId("users", "id", id);
				if (u != null && u.path("email").asText().equalsIgnoreCase(pair[0])) {
					user = u;
					key = pair[1];
				}
			}
			sessionKey = key;
		}

		boolean is(String method, String regex) {
			m = Pattern.compile(regex).matcher(path);
			return this.method.equals(method) && m.matches();
		}

		long id(int group) {
			return Long.parseLong(m.group(group));
		}

		String q(String name) {
			return query.getOrDefault(name, "");
		}

		long ql(String name) {
			return q(name).isEmpty() ? 0 : Long.parseLong(q(name));
		}

		double qd(String name) {
			return Double.parseDouble(q(name));
		}

		String text(String field) {
			return body.path(field).asText();
		}

		long uid() {
			return user.path("id").asLong();
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String message = "OK";
		Object result = null;
		JsonNode body = null;
		synchronized (this) {
			try {
				result = route(new Call(ex));
				body = result instanceof byte[] ? null : MAPPER.valueToTree(result);
			} catch (Fail f) {
				status = f.status;
				message = f.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				message = String.valueOf(e);
			}
		}
		byte[] out;
		if (result instanceof byte[]) {
			out = (byte[]) result;
			ex.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			ObjectNode wrapped = MAPPER.createObjectNode().put("httpStatus", status).put("message", message);
			wrapped.set("body", body);
			out = MAPPER.writeValueAsBytes(wrapped);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object route(Call c) {
		// users: signing in needs no session
		if (c.is("POST", "/api/v2/users/login")) {
			ObjectNode u = userByEmail(c.text("email"));
			if (u == null || !u.path("password").asText().equals(c.text("password"))) {
				throw new Fail(401, "Wrong email or password");
			}
			return session(u);
		}
		if (c.is("POST", "/api/v2/users/signup")) {
			return signUp(c.text("email"), c.text("password"));
		}
		if (c.is("POST", "/api/v2/users/login/sso")) {
			ObjectNode u = find("users", n -> n.path("ssoUserId").asText().equals(c.text("userId")));
			if (u == null || c.text("token").isEmpty()) {
				throw new Fail(401, "Unknown sign-on user");
			}
			return session(u);
		}
		if (c.is("POST", "/api/v2/users/login/okta")) {
			return session(need(userByEmail(c.text("email")), "Account of " + c.text("email")));
		}
		if (c.is("GET", "/api/v2/users/checkEmail")) {
			need(userByEmail(c.q("email")), "Email");
			return null;
		}
		if (c.is("POST", "/api/v2/users/resetPassword")) {
			need(userByEmail(c.text("email")), "Email");
			table("passwordResets").addObject().put("email", c.text("email")).put("date", System.currentTimeMillis());
			return null;
		}
		// the image loader fetches profile photos without a session
		if (c.is("GET", "/api/v2/imageUploader/profile/(\\d+)/image")) {
			return need(profileImages.get(c.id(1)), "Image");
		}
		if (c.user == null) {
			throw new Fail(401, "Unauthorized: please sign in again");
		}

		// users
		if (c.is("POST", "/api/v2/users/authorize")) {
			if (!ADMIN.equalsIgnoreCase(c.user.path("email").asText())) {
				throw new Fail(403, "Only an administrator can authorize an email");
			}
			return session(need(userByEmail(c.text("email")), "Email"));
		}
		if (c.is("POST", "/api/v2/users/logout")) {
			sessions.remove(c.sessionKey);
			return null;
		}
		if (c.is("PUT", "/api/v2/users/(\\d+)")) {
			return updateUser(self(c, c.id(1)), c.body);
		}
		if (c.is("DELETE", "/api/v2/users/(\\d+)/viewMobileHelp")) {
			self(c, c.id(1)).put("viewMobileHelp", false);
			return null;
		}
		if (c.is("POST", "/api/v2/imageUploader/profile/(\\d+)/image")) {
			String url = baseUrl() + c.path.substring(1);
			self(c, c.id(1)).put("imageUrl", url);
			profileImages.put(c.id(1), multipartFile(c));
			return MAPPER.createObjectNode().put("url", url);
		}

		// missions and reservations
		if (c.is("GET", "/api/v2/priceShopMissions/search/latlon")) {
			return searchMissions(c);
		}
		if (c.is("GET", "/api/v2/priceShopMissions/user/(\\d+)(/completed)?")) {
			return reservationsOf(self(c, c.id(1)), c.m.group(2) != null, (int) c.ql("start"), (int) c.ql("limit"));
		}
		if (c.is("POST", "/api/v2/priceShopMissions/reserve")) {
			return reserve(self(c, c.ql("userId")), need(byId("missions", "id", c.ql("missionId")), "Mission"));
		}
		if (c.is("POST", "/api/v2/priceShopMissions/unreserve")) {
			ObjectNode r = ownReservation(c, c.ql("priceShopUserMissionId"));
			if (!open(r)) {
				throw new Fail(409, "A submitted mission can't be cancelled");
			}
			long listId = r.path("listId").asLong();
			remove("items", n -> n.path("listId").asLong() == listId);
			remove("lists", n -> n.path("id").asLong() == listId);
			remove("reservations", n -> n == r);
			return null;
		}
		if (c.is("GET", "/api/v2/priceShopMissions/submit/(\\d+)")) {
			return submit(ownReservation(c, c.id(1)), ids(c.q("shoppingListIdsToSkip")));
		}
		if (c.is("GET", "/api/v2/priceShopMissions/priceList")) {
			return priceList(c);
		}
		if (c.is("GET", "/api/v2/priceShopMissions/stats/user")) {
			return stats(self(c, c.ql("userId")), day(c.q("since")));
		}
		if (c.is("GET", "/api/v2/priceShopMissions/stats/latlon")) {
			return leaders(c.qd("lat"), c.qd("lon"), c.qd("radiusMi"), (int) c.ql("limit"));
		}

		// on-site missions
		if (c.is("POST", "/api/v2/priceShop/request/onsite")) {
			return createOnsite(c.user, need(store(c.body.path("storeId").asLong()), "Store"), c.text("name"));
		}
		if (c.is("POST", "/api/v2/priceShop/request/(\\d+)/item/onsite")) {
			return addOnsiteItems(onsiteReservation(c), c.body.path("items"));
		}
		if (c.is("DELETE", "/api/v2/priceShop/request/(\\d+)/item/onsite")) {
			ObjectNode r = onsiteReservation(c);
			for (long itemId : ids(c.q("shoppingListItemIds"))) {
				ObjectNode item = need(byId("items", "id", itemId), "Item");
				if (item.path("listId").asLong() == r.path("listId").asLong()) {
					long source = item.path("sourceShoppingListItemId").asLong();
					remove("items", n -> n == item || n.path("id").asLong() == source);
				}
			}
			return null;
		}
		if (c.is("PUT", "/api/v2/priceShop/request/onsite/draft")) {
			ObjectNode m = mission(ownReservation(c, c.ql("priceShopUserMissionId")));
			if (!m.path("onsite").asBoolean()) {
				throw new Fail(409, "Only on-site missions are drafts");
			}
			m.put("draft", true);
			return null;
		}
		if (c.is("GET", "/api/v2/priceShop/custom-fields/client/(\\d+)")) {
			return filter("customFields", n -> n.path("clientId").asLong() == c.id(1));
		}
		if (c.is("GET", "/api/v2/stores/byLatLonRadius")) {
			ArrayNode out = MAPPER.createArrayNode();
			for (JsonNode s : table("stores")) {
				double miles = miles(c.qd("lat"), c.qd("lon"), s);
				if (miles <= c.qd("radius")) {
					out.add(((ObjectNode) s.deepCopy()).put("distance", miles));
				}
			}
			return out;
		}

		// shopping lists and products
		if (c.is("GET", "/api/v2/shoppingLists/(\\d+)/items")) {
			return items(ownList(c, c.id(1)).path("id").asLong());
		}
		if (c.is("PUT", "/api/v2/shoppingLists/(\\d+)/items/(\\d+)")) {
			ObjectNode item = listItem(c);
			for (String field : new String[] {"label", "note", "quantity", "values"}) {
				if (c.body.has(field)) {
					item.set(field, c.body.get(field));
				}
			}
			return item;
		}
		if (c.is("GET", "/api/v2/shoppingLists/(\\d+)/items/(\\d+)")) {
			ObjectNode item = listItem(c);
			return details(c.user, item, product(familyOf(item)));
		}
		if (c.is("GET", "/api/v2/products/(\\d+)/details")) {
			ObjectNode p = need(product(c.id(1)), "Product");
			long listId = c.ql("userMissionId") > 0 ? ownReservation(c, c.ql("userMissionId")).path("listId").asLong() : -1;
			return details(c.user, find("items", n -> n.path("listId").asLong() == listId && familyOf(n) == c.id(1)), p);
		}
		if (c.is("GET", "/api/products/upc/([^/]+)")) {
			ArrayNode out = MAPPER.createArrayNode();
			for (ObjectNode p : productsByUpc(c.m.group(1))) {
				out.add(productJson(p));
			}
			if (out.isEmpty()) {
				throw new Fail(404, "Product not found");
			}
			return out;
		}
		if (c.is("GET", "/api/v2/price/forecast/priceFamily")) {
			return forecast(c.ql("priceFamilyId"), c.ql("storeId"));
		}
		if (c.is("GET", "/api/v2/users/(\\d+)/shoppingPlan/(\\d+)/swap/(\\d+)")) {
			self(c, c.id(1));
			return swaps(listItem(c, c.id(2), c.id(3)), (int) c.ql("limit"));
		}
		if (c.is("PUT", "/api/v2/users/(\\d+)/shoppingPlan/(\\d+)/swap/(\\d+)")) {
			self(c, c.id(1));
			listItem(c, c.id(2), c.id(3));
			table("swaps").addObject().put("userId", c.id(1)).put("shoppingListId", c.id(2)).put("shoppingListItemId", c.id(3)).put("upc", c.q("upc"));
			return null;
		}

		// submissions
		if (c.is("POST", "/api/v2/users/(\\d+)/priceSubmissions")) {
			self(c, c.id(1));
			table("priceSubmissions").addAll((ArrayNode) c.body.path("priceInfoList"));
			return null;
		}
		if (c.is("GET", "/api/v2/users/(\\d+)/priceSubmissions")) {
			long since = day(c.q("lookbackDate")), reservationId = c.ql("priceShopUserMissionId");
			return submissionsOf(self(c, c.id(1)), since, n -> reservationId == 0 || n.path("priceShopUserMissionId").asLong() == reservationId);
		}
		if (c.is("POST", "/api/v2/users/(\\d+)/priceSubmissions/custom-data")) {
			self(c, c.id(1));
			table("customData").addAll((ArrayNode) c.body.path("customData"));
			return null;
		}
		if (c.is("POST", "/api/v2/users/(\\d+)/priceSubmissions/bad-data")) {
			self(c, c.id(1));
			table("badData").add(c.body);
			return null;
		}
		if (c.is("POST", "/api/v2/users/(\\d+)/priceSubmissions/images")) {
			self(c, c.id(1));
			for (JsonNode image : c.body.path("submittedImageList")) {
				table("images").addObject().put("userId", c.id(1)).put("imageToken", image.path("imageToken").asText())
						.put("offerImg", image.path("offerImg").asText()).put("bytes", Base64.getMimeDecoder().decode(image.path("img").asText()).length);
			}
			return null;
		}
		if (c.is("GET", "/api/v2/users/(\\d+)/priceSubmissions/summary")) {
			return summary(self(c, c.id(1)));
		}
		if (c.is("POST", "/api/v2/users/(\\d+)/sendFeedback")) {
			self(c, c.id(1));
			table("feedback").add(((ObjectNode) c.body).put("userId", c.id(1)));
			return null;
		}

		// the store API (no base path)
		if (c.is("GET", "/store-api/stores/(\\d+)")) {
			ObjectNode s = need(store(c.id(1)), "Store");
			ObjectNode detail = MAPPER.createObjectNode().put("id", c.id(1)).put("name", s.path("longName").asText())
					.put("code", s.path("shortName").asText());
			detail.set("currencyDTO", s.path("currencyDTO"));
			return detail;
		}
		throw new Fail(404, "No such endpoint: " + c.method + " " + c.path);
	}

	// users

	private ObjectNode userByEmail(String email) {
		return find("users", n -> n.path("email").asText().equalsIgnoreCase(email));
	}

	/** The signed-in user, who must be the one the path or parameter names. */
	private ObjectNode self(Call c, long userId) {
		if (userId != c.uid()) {
			throw new Fail(403, "Not allowed for another user");
		}
		return c.user;
	}

	private static ObjectNode publicUser(ObjectNode u) {
		ObjectNode j = u.deepCopy();
		j.remove(List.of("password", "ssoUserId"));
		return j;
	}

	/** A new session for the user: the user as the app stores it, with its sessionKey. */
	private ObjectNode session(ObjectNode u) {
		String key = UUID.randomUUID().toString();
		sessions.put(key, u.path("id").asLong());
		return publicUser(u).put("sessionKey", key);
	}

	private ObjectNode signUp(String email, String password) {
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty()) {
			throw new Fail(400, "An email address and a password are needed");
		}
		if (userByEmail(email) != null) {
			throw new Fail(409, "An account with this email already exists");
		}
		ObjectNode u = db.get("newUser").deepCopy();
		u.put("id", nextId++).put("email", email).put("password", password)
				.put("firstName", email.substring(0, email.indexOf('@'))).put("lastName", "");
		table("users").add(u);
		return session(u);
	}

	private ObjectNode updateUser(ObjectNode u, JsonNode body) {
		ObjectNode other = userByEmail(body.path("email").asText());
		if (other != null && other != u) {
			throw new Fail(409, "This email belongs to another account");
		}
		for (String field : new String[] {"email", "firstName", "lastName", "imageUrl", "address", "password"}) {
			if (body.hasNonNull(field)) {
				u.set(field, body.get(field));
			}
		}
		return publicUser(u);
	}

	/** The bytes of the multipart body's one file part. */
	private static byte[] multipartFile(Call c) {
		String body = new String(c.bytes, StandardCharsets.ISO_8859_1);
		int start = body.indexOf("\r\n\r\n") + 4;
		return body.substring(start, body.lastIndexOf("\r\n--")).getBytes(StandardCharsets.ISO_8859_1);
	}

	// missions and reservations

	private ObjectNode mission(JsonNode reservation) {
		return byId("missions", "id", reservation.path("missionId").asLong());
	}

	/** The reservation holding the mission, open or submitted. */
	private ObjectNode holder(JsonNode mission) {
		return find("reservations", n -> n.path("missionId").asLong() == mission.path("id").asLong());
	}

	private static boolean open(JsonNode reservation) {
		return "ASSIGNED".equals(reservation.path("qaStatus").asText());
	}

	private ObjectNode ownReservation(Call c, long id) {
		ObjectNode r = byId("reservations", "id", id);
		if (r == null || r.path("userId").asLong() != c.uid()) {
			throw new Fail(404, "Reservation not found");
		}
		return r;
	}

	/** The reservation of priceShopUserMissionId, whose on-site request is the path's one. */
	private ObjectNode onsiteReservation(Call c) {
		ObjectNode r = ownReservation(c, c.ql("priceShopUserMissionId"));
		need(mission(r).path("priceShopClientRequestDTO").path("id").asLong() == c.id(1) ? r : null, "Request");
		return r;
	}

	private ObjectNode listJson(long listId) {
		return byId("lists", "id", listId).deepCopy().put("itemCount", items(listId).size());
	}

	private ObjectNode missionJson(ObjectNode m, String status) {
		ObjectNode j = m.deepCopy().put("status", status);
		j.set("store", store(m.path("storeId").asLong()));
		j.set("priceShopClient", byId("clients", "id", m.path("clientId").asLong()));
		j.set("sourceShoppingList", listJson(m.path("listId").asLong()));
		return j;
	}

	private ObjectNode reservationJson(ObjectNode r) {
		ObjectNode m = mission(r), j = r.deepCopy();
		j.set("priceShopMission", missionJson(m, m.path("onsite").asBoolean() ? "ACCEPTED" : "RESERVED"));
		j.set("userMissionShoppingList", listJson(r.path("listId").asLong()));
		return j;
	}

	/** Missions at stores within the radius that nobody else holds, unless expired or on-site. */
	private ArrayNode searchMissions(Call c) {
		ArrayNode out = MAPPER.createArrayNode();
		for (JsonNode n : table("missions")) {
			ObjectNode m = (ObjectNode) n, r = holder(m);
			if (m.path("onsite").asBoolean() || m.path("collectionEnd").asLong() < System.currentTimeMillis()
					|| miles(c.qd("lat"), c.qd("lon"), store(m.path("storeId").asLong())) > c.qd("radiusMi")) {
				continue;
			}
			if (r == null) {
				out.add(missionJson(m, "AVAILABLE"));
			} else if (r.path("userId").asLong() == c.uid() && open(r)) {
				out.add(missionJson(m, "RESERVED"));
			}
		}
		return out;
	}

	/** One page (start counts pages of limit) of the user's open or submitted reservations. */
	private ArrayNode reservationsOf(ObjectNode u, boolean completed, int start, int limit) {
		List<ObjectNode> list = filter("reservations", n -> n.path("userId").asLong() == u.path("id").asLong() && open(n) != completed);
		int from = Math.min(list.size(), start * limit);
		ArrayNode out = MAPPER.createArrayNode();
		for (ObjectNode r : list.subList(from, limit > 0 ? Math.min(list.size(), from + limit) : list.size())) {
			out.add(reservationJson(r));
		}
		return out;
	}

	private ObjectNode reserve(ObjectNode u, ObjectNode m) {
		ObjectNode r = holder(m);
		if (r != null && r.path("userId").asLong() == u.path("id").asLong() && open(r)) {
			return reservationJson(r);
		}
		if (r != null || m.path("onsite").asBoolean() || m.path("collectionEnd").asLong() < System.currentTimeMillis()) {
			throw new Fail(409, "This mission is no longer available");
		}
		return reservationJson(newReservation(u, m, System.currentTimeMillis() + m.path("reserveHours").asLong() * HOUR));
	}

	/** A reservation with the user's own copy of the mission's shopping list. */
	private ObjectNode newReservation(ObjectNode u, ObjectNode m, long updateDue) {
		long id = nextId++, listId = newList(u.path("id").asLong(), m.path("missionTitle").asText(), id);
		for (ObjectNode source : items(m.path("listId").asLong())) {
			table("items").add(source.deepCopy().put("id", nextId++).put("listId", listId)
					.put("sourceShoppingListItemId", source.path("id").asLong()));
		}
		return table("reservations").addObject().put("id", id).put("userId", u.path("id").asLong())
				.put("missionId", m.path("id").asLong()).put("listId", listId).put("assignedDate", System.currentTimeMillis())
				.put("updateDue", updateDue).put("qaStatus", "ASSIGNED").put("submitCount", 0).put("paidYn", false);
	}

	/**
	 * Scores the reservation from the prices received for it: each item not skipped counts, and is
	 * credible when its latest price is out of stock or within half to twice the known prices.
	 */
	private ObjectNode submit(ObjectNode r, Set<Long> skipped) {
		int total = 0, received = 0, credible = 0;
		ArrayNode toFix = MAPPER.createArrayNode();
		for (ObjectNode item : items(r.path("listId").asLong())) {
			long itemId = item.path("id").asLong();
			if (skipped.contains(itemId)) {
				continue;
			}
			total++;
			JsonNode s = latestSubmission(r.path("id").asLong(), itemId);
			received += s != null ? 1 : 0;
			if (s != null && credible(s, s.path("upcFamilyId").asLong(familyOf(item)))) {
				credible++;
			} else {
				toFix.add(itemId);
			}
		}
		double score = total == 0 ? 0 : Math.round(10000.0 * credible / total) / 100.0;
		r.put("submitCount", r.path("submitCount").asInt() + 1).put("completedDate", System.currentTimeMillis())
				.put("itemsReceived", received).put("percentComplete", total == 0 ? 0 : 100.0 * received / total)
				.put("credibilityScore", score).put("qaStatus", score >= PASS_SCORE ? "PASS" : "FAIL")
				.put("qaMessage", credible + " of " + total + " prices accepted");
		r.set("shoppingListIdsToFix", toFix);
		ObjectNode out = MAPPER.createObjectNode().put("credibilityScore", score).put("qaStatus", r.path("qaStatus").asText());
		out.set("priceShopUserMission", reservationJson(r));
		return out;
	}

	private boolean credible(JsonNode submission, long upcFamilyId) {
		List<Double> known = history(upcFamilyId, 0);
		double price = unitPrice(submission);
		return !submission.path("inStock").asBoolean(true)
				|| price > 0 && (known.isEmpty() || price >= Collections.min(known) / 2 && price <= Collections.max(known) * 2);
	}

	private ObjectNode createOnsite(ObjectNode u, ObjectNode store, String name) {
		long now = System.currentTimeMillis();
		// the app sends its user id as priceShopClientId: the mission belongs to the user's client
		ObjectNode m = table("missions").addObject().put("id", nextId++).put("onsite", true).put("missionTitle", name)
				.put("storeId", store.path("id").asLong()).put("clientId", u.path("priceShopClientId").asLong())
				.put("collectionStart", now).put("collectionEnd", now + ONSITE_DAYS * DAY);
		m.putObject("priceShopClientRequestDTO").put("id", nextId++).put("geoFenceRadiusMeters", 0);
		m.put("listId", newList(0, name, 0));
		return reservationJson(newReservation(u, m, now + ONSITE_DAYS * DAY));
	}

	/** Adds each product (by upcFamilyId, or by UPC, new when unknown) to the request and the user's list. */
	private ArrayNode addOnsiteItems(ObjectNode r, JsonNode items) {
		ArrayNode out = MAPPER.createArrayNode();
		for (JsonNode i : items) {
			ObjectNode p = i.has("upcFamilyId") ? need(product(i.path("upcFamilyId").asLong()), "Product")
					: productsByUpc(i.path("upc").asText()).stream().findFirst().orElse(null);
			if (p == null) {
				long id = nextId++;
				p = table("products").addObject().put("upcFamilyId", id).put("priceFamilyId", id).put("productId", id)
						.put("upc", i.path("upc").asText()).put("productName", i.path("description").asText());
				if (i.has("imageToken")) {
					p.put("imageToken", i.path("imageToken").asText());
				}
			}
			ObjectNode source = addItem(mission(r).path("listId").asLong(), p, 1, "", false, 0);
			out.add(addItem(r.path("listId").asLong(), p, 1, "", false, source.path("id").asLong()));
		}
		return out;
	}

	/** The price list: one price per item of the reservation's list, or of the mission's own list. */
	private ObjectNode priceList(Call c) {
		long reservationId = c.ql("priceShopUserMissionId");
		ObjectNode r = reservationId > 0 ? ownReservation(c, reservationId) : null;
		ObjectNode m = r != null ? mission(r) : need(byId("missions", "id", c.ql("priceShopMissionId")), "Mission");
		ObjectNode s = store(m.path("storeId").asLong()), trip = MAPPER.createObjectNode();
		ArrayNode prices = trip.putArray("combinedResults");
		for (ObjectNode item : items((r != null ? r : m).path("listId").asLong())) {
			ObjectNode p = productJson(product(familyOf(item)));
			JsonNode last = latestSubmission(reservationId, item.path("id").asLong());
			List<Double> here = history(familyOf(item), s.path("id").asLong());
			p.put("storeId", s.path("id").asLong()).put("storeName", s.path("shortName").asText())
					.put("latitude", s.path("latitude").asDouble()).put("longitude", s.path("longitude").asDouble())
					.put("shoppingListItemId", item.path("id").asLong()).put("uom", "ea").put("allowSwap", true)
					.put("minPrice", p.path("lowestPrice").asDouble() / 2).put("maxPrice", p.path("highestPrice").asDouble() * 2)
					.put("price", last != null ? unitPrice(last) : here.isEmpty() ? 0 : here.get(here.size() - 1));
			prices.add(p);
		}
		return trip;
	}

	private ObjectNode listItem(Call c) {
		return listItem(c, c.id(1), c.id(2));
	}

	private ObjectNode listItem(Call c, long listId, long itemId) {
		ownList(c, listId);
		ObjectNode item = byId("items", "id", itemId);
		return need(item != null && item.path("listId").asLong() == listId ? item : null, "Item");
	}

	/** A mission's list, or one of the user's. */
	private ObjectNode ownList(Call c, long listId) {
		ObjectNode list = byId("lists", "id", listId);
		long owner = list == null ? -1 : list.path("userId").asLong();
		return need(owner == 0 || owner == c.uid() ? list : null, "Shopping list");
	}

	/** Product description and notes: the mission's note on the item, the user's latest price note. */
	private ObjectNode details(ObjectNode u, ObjectNode item, ObjectNode p) {
		ObjectNode j = MAPPER.createObjectNode();
		j.put("productDetails", p != null ? p.path("productDesc").asText(p.path("productName").asText()) : item.path("label").asText());
		if (item != null) {
			j.put("requestNotes", item.path("originalNote").asText()).put("originalNote", item.path("originalNote").asText())
					.put("note", item.path("note").asText());
			List<ObjectNode> mine = filter("priceSubmissions", n -> n.path("userId").asLong() == u.path("id").asLong()
					&& n.path("shoppingListItemId").asLong() == item.path("id").asLong() && n.hasNonNull("notes"));
			if (!mine.isEmpty()) {
				j.put("userNotes", mine.get(mine.size() - 1).path("notes").asText());
			}
		}
		return j;
	}

	// products and prices

	private List<ObjectNode> productsByUpc(String upc) {
		String code = upc.replaceFirst("^0+", "");
		return filter("products", n -> n.path("upc").asText().replaceFirst("^0+", "").equals(code));
	}

	/** The product with its known price range and its category lineage, root first. */
	private ObjectNode productJson(ObjectNode p) {
		ObjectNode j = p.deepCopy();
		List<Double> known = history(p.path("upcFamilyId").asLong(), 0);
		j.put("lowestPrice", known.isEmpty() ? 0 : Collections.min(known))
				.put("highestPrice", known.isEmpty() ? 0 : Collections.max(known))
				.put("maxRefPrice", known.isEmpty() ? 0 : Collections.max(known));
		ObjectNode cat = byId("categories", "categoryId", p.path("categoryId").asLong());
		if (cat != null) {
			j.put("categoryName", cat.path("name").asText());
		}
		ArrayNode lineage = MAPPER.createArrayNode();
		for (; cat != null; cat = cat.has("parentId") ? byId("categories", "categoryId", cat.path("parentId").asLong()) : null) {
			lineage.insert(0, cat);
		}
		j.set("categoryLineage", lineage);
		j.set("categoryLineages", lineage);
		return j;
	}

	/** Prices of the product from the data's price history, oldest first, at the store (0: anywhere). */
	private List<Double> history(long upcFamilyId, long storeId) {
		List<ObjectNode> rows = filter("priceHistory", n -> n.path("upcFamilyId").asLong() == upcFamilyId
				&& (storeId == 0 || n.path("storeId").asLong() == storeId));
		rows.sort(Comparator.comparingInt((ObjectNode n) -> n.path("daysAgo").asInt()).reversed());
		List<Double> prices = new ArrayList<>();
		rows.forEach(n -> prices.add(n.path("price").asDouble()));
		return prices;
	}

	/** Same-category products, with the savings against the item's lowest price, best first. */
	private ObjectNode swaps(ObjectNode item, int limit) {
		ObjectNode own = need(product(familyOf(item)), "Product");
		Set<Long> excluded = new HashSet<>();
		for (JsonNode v : item.path("values")) {
			if ("UPC_FAMILY_ID_EXCLUSION".equals(v.path("filterType").asText())) {
				excluded.add(v.path("idValue").asLong());
			}
		}
		double ownLowest = productJson(own).path("lowestPrice").asDouble();
		List<ObjectNode> results = new ArrayList<>();
		for (ObjectNode p : filter("products", n -> n.path("categoryId").asLong() == own.path("categoryId").asLong() && n != own
				&& !excluded.contains(n.path("upcFamilyId").asLong()))) {
			ObjectNode j = productJson(p);
			j.put("savings", Math.round(100 * (ownLowest - j.path("lowestPrice").asDouble())) / 100.0);
			ArrayNode prices = j.putArray("prices");
			for (JsonNode h : filter("priceHistory", n -> n.path("upcFamilyId").asLong() == p.path("upcFamilyId").asLong())) {
				ObjectNode s = store(h.path("storeId").asLong());
				prices.addObject().put("upcFamilyId", p.path("upcFamilyId").asLong()).put("price", h.path("price").asDouble())
						.put("storeId", s.path("id").asLong()).put("storeName", s.path("shortName").asText())
						.put("storeAddress", s.path("address").asText()).put("city", s.path("city").asText())
						.put("state", s.path("state").asText()).put("postalCode", s.path("postalCode").asText())
						.put("latitude", s.path("latitude").asDouble()).put("longitude", s.path("longitude").asDouble());
			}
			results.add(j);
		}
		results.sort(Comparator.comparingDouble((ObjectNode n) -> n.path("savings").asDouble()).reversed());
		ObjectNode out = MAPPER.createObjectNode();
		out.putArray("results").addAll(results.subList(0, limit > 0 ? Math.min(limit, results.size()) : results.size()));
		return out;
	}

	/** Mean, range and deviation of the price family's known prices at the store and everywhere. */
	private ObjectNode forecast(long priceFamilyId, long storeId) {
		List<Double> here = new ArrayList<>(), all = new ArrayList<>();
		for (ObjectNode p : filter("products", n -> n.path("priceFamilyId").asLong() == priceFamilyId)) {
			here.addAll(history(p.path("upcFamilyId").asLong(), storeId));
			all.addAll(history(p.path("upcFamilyId").asLong(), 0));
		}
		need(all.isEmpty() ? null : all, "Prices of the product");
		ObjectNode j = estimate(here.isEmpty() ? all : here, "estimatedPrice", "sigma");
		j.set("regional", estimate(all, "estimatedRegionalPrice", "regionalSigma"));
		return j;
	}

	private static ObjectNode estimate(List<Double> prices, String name, String sigmaName) {
		double mean = prices.stream().mapToDouble(Double::doubleValue).average().orElse(0);
		double variance = prices.stream().mapToDouble(p -> (p - mean) * (p - mean)).average().orElse(0);
		return MAPPER.createObjectNode().put(name, mean).put(name + "Min", Collections.min(prices))
				.put(name + "Max", Collections.max(prices)).put(sigmaName, Math.sqrt(variance));
	}

	// submissions, stats

	/** Price per unit of a submission: regular, else sale, else loyalty price over its multiple. */
	private static double unitPrice(JsonNode s) {
		for (String kind : new String[] {"reg", "sale", "loyalty"}) {
			if (s.hasNonNull(kind + "Price")) {
				return s.path(kind + "Price").asDouble() / Math.max(1, s.path(kind + "PriceMultiple").asInt(1));
			}
		}
		return 0;
	}

	private JsonNode latestSubmission(long reservationId, long itemId) {
		JsonNode latest = null;
		for (ObjectNode s : filter("priceSubmissions", n -> n.path("priceShopUserMissionId").asLong() == reservationId
				&& n.path("shoppingListItemId").asLong() == itemId)) {
			if (latest == null || s.path("dateSubmitted").asLong() >= latest.path("dateSubmitted").asLong()) {
				latest = s;
			}
		}
		return latest;
	}

	/** The user's price submissions since the time (ms); dateSubmitted is in seconds. */
	private List<ObjectNode> submissionsOf(ObjectNode u, long since, Predicate<JsonNode> test) {
		return filter("priceSubmissions", n -> n.path("userId").asLong() == u.path("id").asLong()
				&& n.path("dateSubmitted").asLong() * 1000 >= since && test.test(n));
	}

	private ObjectNode stats(ObjectNode u, long since) {
		List<ObjectNode> done = filter("reservations", n -> n.path("userId").asLong() == u.path("id").asLong() && !open(n)
				&& n.path("completedDate").asLong() >= since);
		int incentive = 0;
		double scores = 0;
		for (ObjectNode r : done) {
			scores += r.path("credibilityScore").asDouble();
			incentive += "PASS".equals(r.path("qaStatus").asText()) ? mission(r).path("incentiveLevel").asInt() : 0;
		}
		return MAPPER.createObjectNode().put("completedCount", done.size()).put("totalPrices", submissionsOf(u, since, n -> true).size())
				.put("totalIncentive", incentive).put("credibilityScore", done.isEmpty() ? 0 : (int) Math.round(scores / done.size()));
	}

	/** Users by missions completed and prices sent at stores within the radius, at most limit. */
	private List<ObjectNode> leaders(double lat, double lon, double radius, int limit) {
		Predicate<Long> near = storeId -> store(storeId) != null && miles(lat, lon, store(storeId)) <= radius;
		List<ObjectNode> leaders = new ArrayList<>();
		for (JsonNode u : table("users")) {
			long uid = u.path("id").asLong();
			int prices = filter("priceSubmissions", n -> n.path("userId").asLong() == uid && near.test(n.path("storeId").asLong())).size();
			int completed = 0, incentive = 0;
			for (ObjectNode r : filter("reservations", n -> n.path("userId").asLong() == uid && !open(n))) {
				if (near.test(mission(r).path("storeId").asLong())) {
					completed++;
					incentive += "PASS".equals(r.path("qaStatus").asText()) ? mission(r).path("incentiveLevel").asInt() : 0;
				}
			}
			if (prices + completed > 0) {
				leaders.add(MAPPER.createObjectNode().put("userName", u.path("firstName").asText() + " " + u.path("lastName").asText())
						.put("imageUrl", u.path("imageUrl").asText(null)).put("completedCount", completed)
						.put("totalPrices", prices).put("totalIncentive", incentive));
			}
		}
		leaders.sort(Comparator.comparingInt((ObjectNode n) -> n.path("completedCount").asInt())
				.thenComparingInt(n -> n.path("totalPrices").asInt()).reversed());
		return leaders.subList(0, Math.min(limit, leaders.size()));
	}

	/** Per mission the user sent prices for: dates, items, regular and promotional prices, latest first. */
	private List<ObjectNode> summary(ObjectNode u) {
		Map<Long, ObjectNode> byMission = new HashMap<>();
		Map<Long, Set<Long>> itemsOf = new HashMap<>();
		for (ObjectNode s : submissionsOf(u, 0, n -> true)) {
			ObjectNode r = byId("reservations", "id", s.path("priceShopUserMissionId").asLong());
			if (r == null) {
				continue;
			}
			ObjectNode m = mission(r);
			long date = s.path("dateSubmitted").asLong() * 1000;
			ObjectNode row = byMission.computeIfAbsent(m.path("id").asLong(), id -> MAPPER.createObjectNode().put("missionId", id)
					.put("missionName", m.path("missionTitle").asText()).put("minDate", date).put("maxDate", date));
			itemsOf.computeIfAbsent(m.path("id").asLong(), id -> new HashSet<>()).add(s.path("shoppingListItemId").asLong());
			row.put("minDate", Math.min(date, row.path("minDate").asLong())).put("maxDate", Math.max(date, row.path("maxDate").asLong()))
					.put("itemCount", itemsOf.get(m.path("id").asLong()).size())
					.put("regularPriceCount", row.path("regularPriceCount").asInt() + (s.hasNonNull("regPrice") ? 1 : 0))
					.put("promoPriceCount", row.path("promoPriceCount").asInt() + (s.hasNonNull("salePrice") || s.hasNonNull("loyaltyPrice") ? 1 : 0));
		}
		List<ObjectNode> rows = new ArrayList<>(byMission.values());
		rows.sort(Comparator.comparingLong((ObjectNode n) -> n.path("maxDate").asLong()).reversed());
		return rows;
	}

	// state helpers

	private ArrayNode table(String name) {
		return (ArrayNode) db.get(name);
	}

	private List<ObjectNode> filter(String table, Predicate<JsonNode> test) {
		List<ObjectNode> list = new ArrayList<>();
		for (JsonNode n : table(table)) {
			if (test.test(n)) {
				list.add((ObjectNode) n);
			}
		}
		return list;
	}

	private ObjectNode find(String table, Predicate<JsonNode> test) {
		List<ObjectNode> list = filter(table, test);
		return list.isEmpty() ? null : list.get(0);
	}

	private ObjectNode byId(String table, String field, long id) {
		return find(table, n -> n.path(field).asLong() == id);
	}

	private void remove(String table, Predicate<JsonNode> test) {
		ArrayNode rows = table(table);
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (test.test(rows.get(i))) {
				rows.remove(i);
			}
		}
	}

	private static <T> T need(T row, String what) {
		if (row == null) {
			throw new Fail(404, what + " not found");
		}
		return row;
	}

	private ObjectNode product(long upcFamilyId) {
		return byId("products", "upcFamilyId", upcFamilyId);
	}

	private ObjectNode store(long id) {
		return byId("stores", "id", id);
	}

	private long newList(long userId, String name, long reservationId) {
		long id = nextId++;
		ObjectNode list = table("lists").addObject().put("id", id).put("userId", userId).put("name", name)
				.put("status", "ACTIVE").put("dateCreated", System.currentTimeMillis());
		if (reservationId > 0) {
			list.put("priceShopUserMissionId", reservationId);
		}
		return id;
	}

	private ObjectNode addItem(long listId, ObjectNode product, double quantity, String note, boolean photoRequired, long sourceId) {
		ObjectNode item = table("items").addObject().put("id", nextId++).put("listId", listId)
				.put("label", product.path("productName").asText()).put("searchTerm", product.path("upc").asText())
				.put("quantity", quantity).put("status", "ACTIVE").put("dateCreated", System.currentTimeMillis())
				.put("note", note).put("originalNote", note).put("photoRequired", photoRequired)
				.put("sourceShoppingListItemId", sourceId);
		item.putArray("values").addObject().put("id", nextId++).put("filterType", "UPC_FAMILY_ID")
				.put("idValue", product.path("upcFamilyId").asLong()).put("nameValue", product.path("productName").asText());
		return item;
	}

	private List<ObjectNode> items(long listId) {
		return filter("items", n -> n.path("listId").asLong() == listId);
	}

	/** The product an item asks for: its UPC_FAMILY_ID value. */
	private static long familyOf(JsonNode item) {
		for (JsonNode v : item.path("values")) {
			if ("UPC_FAMILY_ID".equals(v.path("filterType").asText())) {
				return v.path("idValue").asLong();
			}
		}
		return 0;
	}

	private static double miles(double lat, double lon, JsonNode store) {
		double lat2 = store.path("latitude").asDouble(), dLat = Math.toRadians(lat2 - lat);
		double dLon = Math.toRadians(store.path("longitude").asDouble() - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	private static long day(String yyyyMmDd) {
		return LocalDate.parse(yyyyMmDd).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	private static Set<Long> ids(String commaList) {
		Set<Long> ids = new HashSet<>();
		for (String id : commaList.split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(Long.parseLong(id.trim()));
			}
		}
		return ids;
	}
}
