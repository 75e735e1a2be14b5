package com.nimbusds.authzstore.rest;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.SingleTenantResolver;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.function.Executable;

import static java.net.URLEncoder.encode;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The web application as {@code mvn jetty:run} starts it, in an embedded
 * Jetty on a free localhost port, shared by the tests of one JVM.
 */
public final class TestWebApp {


	/**
	 * The Web API bearer token whose SHA-256 WEB-INF/authzStore.properties
	 * holds (see the README).
	 */
	public static final String API_TOKEN = "ztucZS1ZyFKgh0tUEruUtiSTXhnexmd6";


	/**
	 * Null while stopped; start() and stop() guard it with the class lock.
	 */
	private static Server server;


	/**
	 * Left in place after stop(), then replaced by the next start().
	 */
	private static WebAppContext webApp;


	/**
	 * One client is shared by all calls.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();


	/**
	 * Starts the web application once.
	 *
	 * @return The web application context.
	 */
	public static synchronized WebAppContext start()
		throws Exception {

		if (server == null) {
			// Port 0 lets the OS pick a free port; bound to loopback only.
			server = new Server(new InetSocketAddress("127.0.0.1", 0));
			webApp = new WebAppContext("src/main/webapp", "/");
			// Parent-first class loading makes the web app use the test classpath's classes, so
			// the casts of context attributes (store, cache manager, resolver) succeed.
			webApp.setParentLoaderPriority(true);
			// A failing launcher makes start() throw instead of leaving the app quietly
			// unavailable.
			webApp.setThrowUnavailableOnStartupException(true);
			server.setHandler(webApp);
			server.start();
		}
		return webApp;
	}


	/**
	 * Stops the web application; the next {@link #start} starts it anew.
	 */
	public static synchronized void stop()
		throws Exception {

		if (server != null) {
			server.stop();
			// Clearing the server makes the next start() build a new Server and WebAppContext,
			// which reruns the launchers.
			server = null;
		}
	}


	/**
	 * Returns the store that the launcher publishes.
	 */
	public static InspectableAuthorizationStore store()
		throws Exception {

		// Starts the app if it is not running.
		return (InspectableAuthorizationStore) start().getServletContext().getAttribute(AuthorizationStoreLauncher.STORE_CTX_ATTRIBUTE_NAME);
	}


	/**
	 * Returns the single tenant's context.
	 */
	public static TenantContext tenant()
		throws Exception {

		TenantResolver resolver = (TenantResolver) start().getServletContext().getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
		// Null arguments resolve the single tenant.
		return resolver.resolveTenantContext((String) null, null);
	}


	/**
	 * Returns the URI of a Web API path.
	 */
	public static URI uri(final String path)
		throws Exception {

		start();
		// The port actually bound by the first connector, since it was requested as 0.
		int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
		return URI.create("http://127.0.0.1:" + port + "/authz-store/rest/v3" + path);
	}


	/**
	 * Makes a Web API call with the API bearer token.
	 *
	 * @param method      The HTTP method.
	 * @param path        The path, with any query string.
	 * @param contentType The body content type, {@code null} if none.
	 * @param body        The body, {@code null} if none.
	 */
	public static HttpResponse<String> call(final String method, final String path, final String contentType, final String body)
		throws Exception {

		return call(method, path, "Bearer " + API_TOKEN, contentType, body);
	}


	/**
	 * Makes a Web API call with the given Authorization header.
	 */
	public static HttpResponse<String> call(final String method, final String path, final String authz, final String contentType, final String body)
		throws Exception {

		HttpRequest.Builder builder = HttpRequest.newBuilder(uri(path))
			.method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
		// A null authz sends no header, for the missing-token cases.
		if (authz != null) {
			builder.header("Authorization", authz);
		}
		if (contentType != null) {
			builder.header("Content-Type", contentType);
		}
		return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}


	/**
	 * Encodes form parameters.
	 */
	public static String form(final Map<String, String> params) {

		// Keys and values are URL-encoded as UTF-8, in the map's iteration order.
		return params.entrySet().stream()
			.map(e -> encode(e.getKey(), UTF_8) + "=" + encode(e.getValue(), UTF_8))
			.collect(Collectors.joining("&"));
	}


	/**
	 * Returns a new tenant context, built as the tenant manager builds
	 * it, whose JWK set holds fresh secret keys of the given size with the
	 * given key IDs (a "foreign" OP).
	 */
	public static TenantContext tenantWithKeys(final int bytes, final String... kids)
		throws Exception {

		// A new resolver, so the web app's own tenant is left untouched.
		TenantContext ctx = new SingleTenantResolver().resolveTenantContext((String) null, null);
		StringBuilder keys = new StringBuilder();
		for (String kid: kids) {
			byte[] k = new byte[bytes];
			new SecureRandom().nextBytes(k);
			// Key bytes are base64url-encoded without padding, as the JWK "k" member expects.
			keys.append(keys.isEmpty() ? "" : ",").append("{\"kty\":\"oct\",\"kid\":\"").append(kid)
				.append("\",\"k\":\"").append(Base64.getUrlEncoder().withoutPadding().encodeToString(k)).append("\"}");
		}
		// The JWK set JSON is stored under this property key.
		ctx.getTenantProperties().setProperty("file:/WEB-INF/jwkSet.json", "{\"keys\":[" + keys + "]}");
		return ctx;
	}


	/**
	 * Runs the body with a tenant property set ({@code null} removes it),
	 * then restores the old value; the store configuration is re-cached
	 * each time.
	 */
	public static void withProperty(final String name, final String value, final Executable body)
		throws Throwable {

		Properties props = tenant().getTenantProperties();
		// A null old value means the property is removed again on restore.
		String old = props.getProperty(name);
		setProperty(props, name, value);
		try {
			body.execute();
		} finally {
			// Restored even when the body throws.
			setProperty(props, name, old);
		}
	}


	private static void setProperty(final Properties props, final String name, final String value)
		throws Exception {

		if (value == null) {
			props.remove(name);
		} else {
			props.setProperty(name, value);
		}
		// The configuration is re-cached into the tenant so the changed property takes effect.
		new Configuration(props).cacheInto(tenant());
	}


	private TestWebApp() {}
}
