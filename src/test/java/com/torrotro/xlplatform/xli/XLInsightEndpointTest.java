/*
 * Runs a fake insight server and a host built by InsightEndpointExample that proxies to it, then
 * drives the host over HTTP. The fake server hands out a numbered token on login with password
 * s3cret. It accepts other requests only with that token and records what they carried. The tests
 * show several behaviours of the proxy. It logs in once and reuses the token, logs in again once
 * after a 401 and retries, and forwards methods, bodies, encoded paths and its own Host and
 * Authorization. It passes on status and headers except the CORS one, and it enforces the admin
 * role.
 */
package com.torrotro.xlplatform.xli;

import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.xli.config.PluginProperties;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ForbiddenException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.*;

public class XLInsightEndpointTest {

    // The insight server's side: logins for user admin/s3cret, and what the last other request brought.
    private final AtomicInteger logins = new AtomicInteger();
    /**
     * When set, the login endpoint answers 401 whatever the password.
     */
    private volatile boolean loginsRefused;
    /**
     * When set, every request other than login gets 401, even with the current token.
     */
    private volatile boolean tokensRefused;
    /**
     * The last token issued. Tests overwrite it with "expired" so the token the host has cached no
     * longer matches.
     */
    private volatile String token;
    /**
     * Null until a request other than login gets through. Its format is method, target, "?",
     * query, X-Test header, then body.
     */
    private volatile String received;
    /**
     * These fields are volatile because Jetty's threads write them and the test thread reads them.
     */
    private volatile String receivedHost;

    private Server insight;
    private Server host;
    private Config settings;

    @Before
    public void startInsightAndHost() throws Exception {
        insight = jetty(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Marks the request handled so Jetty does not also answer it with 404.
                base.setHandled(true);
                String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (target.equals("/xli/api/authenticate")) {
                    logins.incrementAndGet();
                    // The count rises before the password check, so refused logins are counted
                    // too. The check is a substring match on the JSON body.
                    if (loginsRefused || !body.contains("\"password\":\"s3cret\"")) {
                        response.setStatus(401);
                        return;
                    }
                    // The token is numbered by the login count: the first login gives token-1 and
                    // the second gives token-2. A new login therefore always invalidates the
                    // previous token.
                    token = "token-" + logins.get();
                    response.getWriter().write("{\"id_token\":\"" + token + "\"}");
                } else if (tokensRefused || !("Bearer " + token).equals(request.getHeader("Authorization"))) {
                    response.setStatus(401);
                } else {
                    // A missing query or header prints as null, as in "GET /xli?null null ".
                    received = request.getMethod() + " " + target + "?" + request.getQueryString() + " " + request.getHeader("X-Test") + " " + body;
                    receivedHost = request.getHeader("Host");
                    response.setStatus(202);
                    response.setHeader("X-Insight", "answered");
                    // The CORS header is sent only so the tests can check that the proxy drops it.
                    response.setHeader("Access-Control-Allow-Origin", "*");
                    response.getWriter().write("insight " + request.getMethod());
                }
            }
        });
        // Points the plugin at the fake server's real port with the matching password, and
        // everything else falls back to the loaded configuration.
        settings = ConfigFactory.parseString("xl.plugin.xliUI { port = " + port(insight) + ", password = s3cret }")
                .withFallback(ConfigFactory.load());
        // Port 0 lets the host bind any free port.
        host = InsightEndpointExample.start(settings, 0);
    }

    @After
    public void stop() throws Exception {
        // Clears the authentication set by the role test so it does not carry over to later tests
        // on this thread.
        SecurityContextHolder.clearContext();
        host.stop();
        insight.stop();
    }

    @Test
    public void fetchesDashboardAfterLogin() throws Exception {
        // The fake server answers 202, yet the host answers 200. The recorded call shows the
        // dashboard fetch reached /xli with no query, no X-Test header and no body, so the
        // client's request is not forwarded as is.
        HttpResponse<String> dashboard = call("GET", "/xli/", "");
        assertEquals(200, dashboard.statusCode());
        assertEquals("insight GET", dashboard.body());
        assertEquals("GET /xli?null null ", received);
        // A second fetch does not log in again: the token is cached.
        call("GET", "/xli/", "");
        assertEquals(1, logins.get());

        // The cached token is now stale. The host gets 401, logs in again to receive token-2, and
        // still answers 200.
        token = "expired";
        assertEquals(200, call("GET", "/xli/", "").statusCode());
        assertEquals(2, logins.get());
    }

    @Test
    public void adminOnlyDashboardRefusesUserWithoutAdmin() {
        XLInsightEndpoint endpoint = new XLInsightEndpoint();
        // The endpoint is built by hand, and its fields must be set before init runs.
        endpoint.properties = new PluginProperties(new XlrConfig(ConfigFactory.parseString("xl.plugin.xliUI.userRole = admin").withFallback(settings)));
        endpoint.xlrPermissions = new PermissionChecker();
        endpoint.init();

        // A user with only the login authority is refused on both methods. The login count stays
        // 0, so the role check runs before the insight server is contacted.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("dev", null, "login"));
        assertThrows(ForbiddenException.class, endpoint::renderDashboard);
        assertThrows(ForbiddenException.class, endpoint::proxyXLICalls);
        assertEquals(0, logins.get());

        // Holding the admin permission name is enough to pass the role check.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("root", null, PlatformPermissions.ADMIN.getPermissionName()));
        assertEquals(200, endpoint.renderDashboard().getStatus());
    }

    @Test
    public void proxyMethodsForwardRequestAndAnswerServersResponse() throws Exception {
        // Each row is method, path and body, covering asset, static and api paths.
        String[][] calls = {
                {"GET", "/xli/assets/app.js", ""},
                {"POST", "/xli/static/form", ""},
                {"POST", "/xli/api/items", "{\"name\":\"a\"}"},
                {"PUT", "/xli/assets/app.js", ""},
                {"PUT", "/xli/api/items/1", "{\"name\":\"b\"}"},
                {"DELETE", "/xli/api/items/1", ""},
                {"OPTIONS", "/xli/static/form", ""}};
        for (String[] c : calls) {
            HttpResponse<String> response = call(c[0], c[1] + "?q=1", c[2]);
            // The method, path, query q=1, the X-Test value t and the body all arrive unchanged.
            assertEquals(c[0] + " " + c[1] + "?q=1 t " + c[2], received);
            assertEquals(202, response.statusCode());
            assertEquals("answered", response.headers().firstValue("X-Insight").orElse(null));
            // The insight server's CORS header is not passed back to the client.
            assertFalse(response.headers().firstValue("Access-Control-Allow-Origin").isPresent());
            assertEquals("insight " + c[0], response.body());
        }
    }

    @Test
    public void proxyForwardsEncodedPathAndQueryAsTheyCameWithItsOwnTokenAndHost() throws Exception {
        // Sends an encoded path and query plus an Authorization header of the client's own.
        HttpResponse<String> response = call("GET", "/xli/assets/a%20b.js?q=a%26b", "", "Authorization", "Basic eDp5");
        assertEquals(202, response.statusCode());
        // Jetty decodes the path for its handler, but the raw query keeps %26, so the proxy
        // forwarded both without re-encoding. The 202 shows the client's Authorization was
        // replaced by the bearer token.
        assertEquals("GET /xli/assets/a b.js?q=a%26b t ", received);
        // The Host header names the insight server, not the host that was called.
        assertEquals("127.0.0.1:" + port(insight), receivedHost);
    }

    @Test
    public void unauthorizedDropsTokenLogsInAgainAndRetriesOnce() throws Exception {
        // The first call logs in, so the count is 1.
        call("GET", "/xli/assets/app.js", "");
        token = "expired";
        // The stale token triggers one fresh login and a retry, which succeeds.
        assertEquals(202, call("GET", "/xli/assets/app.js", "").statusCode());
        assertEquals(2, logins.get());

        tokensRefused = true;
        // With every token refused, the host logs in once more and retries. It then gives up with
        // 401 rather than looping, so the count ends at 3.
        assertEquals(401, call("GET", "/xli/assets/app.js", "").statusCode());
        assertEquals(3, logins.get());
    }

    @Test
    public void failedLoginAnswersUnauthorized() throws Exception {
        loginsRefused = true;
        // A refused login yields 401 for both the dashboard and the proxy path, and nothing
        // reaches the recording branch.
        assertEquals(401, call("GET", "/xli/", "").statusCode());
        assertEquals(401, call("GET", "/xli/assets/app.js", "").statusCode());
        assertNull(received);
    }

    /**
     * Every request carries X-Test: t, and Content-Type is set only when there is a body. The
     * varargs are read as name and value pairs, so an odd count overruns the array. HTTP/1.1 is
     * forced, with a new client for each call.
     */
    private HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port(host) + path)).header("X-Test", "t")
                .method(method, body.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (!body.isEmpty()) {
            request.header("Content-Type", "application/json");
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Server jetty(AbstractHandler handler) throws Exception {
        // Binds the loopback address on a free port.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(handler);
        server.start();
        return server;
    }

    private static int port(Server server) {
        // The first connector's local port is known only after start, so it is read here rather
        // than configured.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
