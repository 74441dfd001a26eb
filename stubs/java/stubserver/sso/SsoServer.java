// Stand-in for the sign-in server of com.miroro, which WMAccountAuthenticationMESImpl reaches through
// com.miroro.http.HttpClient (HTTPS only). It serves POST /sso/authenticate, /sso/validate,
// /sso/invalidate and /sso/clockcheck on 127.0.0.1 with the self-signed certificate in
// stubs/sso/sso-stub.p12, checks the users and passwords of stubs/sso/users.json and keeps the
// tokens it hands out in memory. Start: SsoServer [port] (default 8443; 0 picks a free one) from the
// project root; it prints its base URL. It runs in a JVM of its own: inside Robolectric's sandbox the
// JDK's TLS cannot start.
package stubserver.sso;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SsoServer {

	/** The server's key and certificate; clients trust it as their trust store. */
	public static final String KEYSTORE = "stubs/sso/sso-stub.p12";
	public static final String KEYSTORE_PASSWORD = "stubpass";
	/** How long a token lasts: eight hours. */
	private static final long VALIDITY = 8 * 60 * 60 * 1000L;

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, JsonNode> users = new HashMap<>();
	/** Handed-out tokens with their user id and expiry. */
	private final Map<String, ObjectNode> tokens = new ConcurrentHashMap<>();
	private final HttpsServer server;

	public SsoServer(int port) throws Exception {
		for (JsonNode user : mapper.readTree(new File("stubs/sso/users.json"))) {
			users.put(user.get("userId").asText(), user);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/sso/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		SsoServer server = new SsoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println(server.getBaseUrl());
	}

	public String getBaseUrl() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		JsonNode body = mapper.readTree(exchange.getRequestBody());
		String userId = body.path("userId").asText();
		JsonNode user = users.get(userId);
		ObjectNode session = tokens.get(body.path("token").asText());
		boolean ownToken = session != null && session.get("userId").asText().equals(userId);
		ObjectNode answer = mapper.createObjectNode();
		int status = 200;
		switch (exchange.getRequestURI().getPath()) {
			case "/sso/authenticate":
				if (user != null && user.get("password").asText().equals(body.path("password").asText())) {
					String token = UUID.randomUUID().toString();
					answer.put("token", token)
							.put("refreshToken", UUID.randomUUID().toString())
							.put("expiresAt", System.currentTimeMillis() + VALIDITY)
							.put("validity", VALIDITY)
							.put("domain", user.get("domain").asText())
							.put("countryCode", user.get("countryCode").asText())
							.put("message", "Signed in")
							.putObject("additional").put("name", user.get("name").asText());
					if (user.has("subDomain")) {
						answer.put("subDomain", user.get("subDomain").asText());
					}
					tokens.put(token, answer.deepCopy().put("userId", userId));
				} else {
					status = 403;
					answer.put("message", "Wrong user id or password");
				}
				break;
			case "/sso/validate":
				answer.put("valid", ownToken && session.get("expiresAt").asLong() > System.currentTimeMillis());
				break;
			case "/sso/invalidate":
				answer.put("invalidated", ownToken && tokens.remove(body.path("token").asText()) != null);
				break;
			case "/sso/clockcheck":
				answer.put("clockedIn", user != null && user.path("clockedIn").asBoolean()
						&& user.get("siteId").asLong() == body.path("siteId").asLong());
				break;
			default:
				status = 404;
				answer.put("message", "No such call");
		}
		byte[] bytes = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
