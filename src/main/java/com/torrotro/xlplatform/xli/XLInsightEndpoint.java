/*
 * Relays the dashboard page and its assets, static and api calls from this server's /xli path to a
 * separately configured web server, and logs in to that server when needed. Each handler first
 * runs the role check and makes sure a bearer token exists by calling login. It then builds the
 * outgoing URI with prepareUri and relays the upstream status, body and headers. The token sits in
 * one field shared by every request on this instance. A 401 answer clears it so the next attempt
 * logs in again, with at most one retry per call. init runs after injection and builds the
 * RestTemplate that every call uses.
 */
package com.torrotro.xlplatform.xli;

import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.xli.config.PluginProperties;
import com.torrotro.xlrelease.security.PermissionChecker;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * XLInsight REST API endpoint within XLR
 *
 */
@Path("/xli")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class XLInsightEndpoint {

    protected static final Logger logger = LoggerFactory.getLogger(XLInsightEndpoint.class);

    @Autowired
    protected PluginProperties properties;

    @Autowired
    protected PermissionChecker xlrPermissions;

    /**
     * Built once in init and used by every handler and by login; it stays null until init has run.
     */
    private RestTemplate restTemplate;
    /**
     * Bearer token from the last successful login, shared by every request; empty means the next
     * call must log in first, and it is emptied again when upstream answers 401.
     */
    private Optional<String> jwtToken = Optional.empty();

    @PostConstruct
    public void init() {
        restTemplate = new RestTemplate();

        HttpClientBuilder httpClientBuilder = HttpClients.custom();

        // When the flag is set, the client trusts self-signed certificates and skips the host name
        // check; if the SSL context can't be built, only a warning is logged and the client keeps
        // its default socket factory.
        if (properties.isAcceptSelfSignedSSLs()) {
            logger.warn("Possible security issue: accepting self-signed certificates..");
            try {
                SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
                sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
                SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContextBuilder.build(),
                    NoopHostnameVerifier.INSTANCE);
                httpClientBuilder.setSSLSocketFactory(csf);

            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                logger.warn("Cannot setup SSL context for HTTP client: {}", e);
            }
        }
        // The Apache client backs the template, so the custom socket factory, when set, applies to
        // every upstream call.
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(httpClientBuilder.build()));
    }

    @GET
    @Path("/")
    public Response renderDashboard() {

        // Only a role of exactly "user" skips the admin check; any other value, including "User",
        // goes through the permission checker.
        if (!properties.getUserRole().equals("user")) {
            xlrPermissions.check(PlatformPermissions.ADMIN);
        }

        // Records whether this call starts without a token, so a 401 right after a fresh login is
        // returned rather than retried; the recursive call below always starts fresh, which caps
        // retries at one.
        boolean freshLogin = !jwtToken.isPresent();
        if (freshLogin && !login()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        HttpHeaders headers = jwtToken.map(this::createHeaders).orElse(new HttpHeaders());
        HttpEntity entity = new HttpEntity(headers);

        ResponseEntity<byte[]> xliResponse;
        try {
            xliResponse = getRestTemplate().exchange(
                prepareUri(properties.getContextPath(), null),
                HttpMethod.GET, entity, byte[].class);
        } catch (HttpClientErrorException e) {
            // a 401 for a stored token: drop it, log in again and load once more
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED && !freshLogin) {
                jwtToken = Optional.empty();
                return renderDashboard();
            }
            return buildExceptionResponse(e);
        }

        // The template's default handling throws for 4xx and 5xx, so the else branch only sees
        // other non-2xx statuses; server errors are not caught in this method.
        if (xliResponse.getStatusCode().is2xxSuccessful()) {

            // The bytes are relayed as HTML whatever content type upstream sent.
            return Response.ok().type(MediaType.TEXT_HTML_TYPE).entity(xliResponse.getBody()).build();

        } else {
            logger.error("Error getting XLI dashboard content: {} - {}", xliResponse.getStatusCode(), xliResponse.getBody());
            return Response.status(xliResponse.getStatusCode().value()).build();
        }
    }

    /**
     * The path variables are never read, because the full incoming request URI is forwarded.
     */
    @GET
    @Path("/{module:assets|api|static}/{asset:.*}")
    @Consumes("*")
    @Produces("*")
    public Response xliGetProxy() {
        return proxyXLICalls();
    }

    @POST
    @Path("/{module:assets|static}/{asset:.*}")
    @Consumes("*")
    @Produces("*")
    public Response xliPostProxy(String body) {
        return proxyXLICalls(false, body);
    }

    /**
     * JSON POSTs to the api module come here, while POSTs of any type reach xliPostProxy only for
     * assets and static; both forward the body the same way.
     */
    @POST
    @Path("/api/{asset:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response xliPostJsonProxy(String body) {
        return proxyXLICalls(false, body);
    }

    @PUT
    @Path("/{module:assets|static}/{asset:.*}")
    @Consumes("*")
    @Produces("*")
    public Response xliPutProxy(String body) {
        return proxyXLICalls(false, body);
    }

    @PUT
    @Path("/api/{asset:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response xliPutJsonProxy(String body) {
        return proxyXLICalls(false, body);
    }

    @DELETE
    @Path("/{module:assets|api|static}/{asset:.*}")
    @Consumes("*")
    @Produces("*")
    public Response xliDeleteProxy() {
        return proxyXLICalls();
    }

    @OPTIONS
    @Path("/{module:assets|api|static}/{asset:.*}")
    @Consumes("*")
    @Produces("*")
    public Response xliOptionsProxy() {
        return proxyXLICalls();
    }

    /**
     * Reads the servlet request of the current call from the RESTEasy context bound to the
     * handling thread.
     */
    HttpServletRequest getServletRequestFromContext() {
        return ResteasyProviderFactory.getContextData(HttpServletRequest.class);
    }

    /**
     * Used for the bodiless methods GET, DELETE and OPTIONS, which forward no body.
     */
    Response proxyXLICalls() {
        return proxyXLICalls(false, null);
    }

    /**
     * isRetry marks the second attempt after a 401 so that it is not retried again; jsonBody is
     * sent only for POST and PUT.
     */
    private Response proxyXLICalls(boolean isRetry, String jsonBody) {
        if (!properties.getUserRole().equals("user")) {
            xlrPermissions.check(PlatformPermissions.ADMIN);
        }

        final HttpServletRequest incomingRequest = getServletRequestFromContext();

        if (!jwtToken.isPresent() && !login()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Only GET, POST, PUT, DELETE and OPTIONS reach this method through the annotated
        // handlers, so valueOf finds a match.
        HttpMethod requestMethod = HttpMethod.valueOf(incomingRequest.getMethod());

        try {
            Function<String, HttpHeaders> createHeaders = (token) -> createHeadersFromIncomingRequest(incomingRequest, token);

            // The caller's headers are added on top of the bearer header; an empty token makes
            // orElseThrow fail, and the generic catch below turns that into a 500.
            HttpHeaders outgoingHeaders = jwtToken
                    .map(createHeaders)
                    .orElseThrow(() -> new IllegalStateException("Empty jwtToken: " + jwtToken));

            HttpEntity<String> outgoingRequest;

            if (requestMethod.equals(HttpMethod.POST) || requestMethod.equals(HttpMethod.PUT)) {
                outgoingRequest = new HttpEntity<>(jsonBody, outgoingHeaders);
            } else {
                outgoingRequest = new HttpEntity<>(outgoingHeaders);
            }

            ResponseEntity<byte[]> bytesResponseEntity = getRestTemplate().exchange(
                    prepareUri(incomingRequest.getRequestURI(), incomingRequest.getQueryString()),
                    requestMethod, outgoingRequest, byte[].class);

            // Upstream status and headers are copied as they came, except the Access-Control ones.
            Map<String, List<String>> responseHeaders = mapHttpHeadersToMap(bytesResponseEntity.getHeaders());

            return createResponseBuilderWithHeaders(responseHeaders, bytesResponseEntity.getStatusCodeValue())
                    .entity(bytesResponseEntity.getBody())
                    .build();

        } catch (HttpClientErrorException e) {
            // on the first 401, drop the token, log in again and retry once
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED && !isRetry) {
                jwtToken = Optional.empty();

                return proxyXLICalls(true, jsonBody);
            } else {
                return buildExceptionResponse(e);
            }
        } catch (Exception e) {
            logger.error("Error proxying request body: {}", e);

            return buildExceptionResponse(e);
        }
    }

    /**
     * Keys in HttpHeaders are unique, so toMap meets no duplicate keys.
     */
    private static Map<String, List<String>> mapHttpHeadersToMap(HttpHeaders headers) {
        return headers.entrySet()
                .stream()
                // strip out access control headers from XLI
                .filter(e -> !e.getKey().startsWith("Access-Control"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Each value is added as its own header line, so multi-valued headers such as Set-Cookie keep
     * every value.
     */
    private static Response.ResponseBuilder createResponseBuilderWithHeaders(Map<String, List<String>> headersMap, int status) {
        Response.ResponseBuilder initial = Response.status(status);

        for (Map.Entry<String, List<String>> entry : headersMap.entrySet()) {
            for (String value : entry.getValue()) {
                initial = initial.header(entry.getKey(), value);
            }
        }
        return initial;
    }

    private HttpHeaders createHeaders(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + token);
        return headers;
    }

    /**
     * Starts from the bearer header and adds each incoming header name with its first value only,
     * because getHeader returns only the first one.
     */
    private HttpHeaders createHeadersFromIncomingRequest(HttpServletRequest incomingRequest, String token) {
        HttpHeaders outgoingHeaders = createHeaders(token);
        Enumeration<String> headerNames = incomingRequest.getHeaderNames();

        // getHeaderNames returns null when the container denies access to headers, and then only
        // the bearer header is sent.
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                // the Bearer token and the insight server's own Host stay
                if (!headerName.equalsIgnoreCase(HttpHeaders.AUTHORIZATION) && !headerName.equalsIgnoreCase(HttpHeaders.HOST)) {
                    outgoingHeaders.set(headerName, incomingRequest.getHeader(headerName));
                }
            }
        }
        return outgoingHeaders;
    }

    /**
     * Client errors keep their own status, so a 404 stays 404; every other exception becomes a
     * 500, with its message as the body.
     */
    private Response buildExceptionResponse(Exception e) {
        int responseCode = e instanceof HttpClientErrorException ?
                ((HttpClientErrorException) e).getStatusCode().value() : HttpStatus.INTERNAL_SERVER_ERROR.value();

        return Response.status(responseCode).entity(e.getMessage()).build();
    }

    /**
     * Posts the configured credentials as JSON and stores a non-empty id_token as the shared
     * token; it returns true only when a token was stored.
     */
    boolean login() {

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);

        // If building the JSON fails, the error is only logged and the request still goes out with
        // whatever fields were added.
        JSONObject authBody = new JSONObject();
        try {
            authBody.put("username", properties.getUsername());
            authBody.put("password", properties.getPassword());
            authBody.put("rememberMe", true);
        } catch (JSONException e) {
            logger.error("Error preparing XLI authentication JSON: {}", e);
        }

        HttpEntity<String> request = new HttpEntity<>(authBody.toString(), headers);

        try {
            // The auth path is joined with no separator, so an apiPath of "/insight/api/" yields
            // "/insight/api/authenticate".
            ResponseEntity<String> xliResponse = getRestTemplate().postForEntity(
                prepareUri(properties.getApiPath() + "authenticate", null),
                request, String.class);

            JSONObject jsonBody = new JSONObject(xliResponse.getBody());
            if (jsonBody.has("id_token")) {

                // An empty id_token leaves the token empty, so the method returns false.
                jwtToken = Optional.ofNullable(jsonBody.getString("id_token")).filter(t -> !t.isEmpty());
                logger.info("Logged in to XLI.");

                return jwtToken.isPresent();
            } else {
                logger.error("Could not login XLR XLI user! Cause: {}", jsonBody);
            }
        } catch (JSONException e) {
            logger.error("Error parsing XLI API JSON body: {}", e);
        } catch (HttpClientErrorException e) {
            logger.error("Could not login XLR XLI user! Cause: {}", e.getResponseBodyAsString());
        }
        // Reached for a missing id_token, unparsable JSON or a 4xx answer; server errors and
        // connection failures are not caught here and reach the caller.
        return false;
    }

    URI prepareUri(String path, String query){
        try {
           // path and query are taken as they came, already encoded
           return new URI(new URI(properties.getScheme(), null, properties.getHost(),
                properties.getPort(), null, null, null) + path + (query == null ? "" : "?" + query));
        } catch (URISyntaxException e) {
            logger.error("Error forming XLI URI: {}", e);
            // The unchecked exception becomes a 500 through the generic catch in proxyXLICalls,
            // but in renderDashboard it is not caught.
            throw new IllegalStateException("Error forming XLI URI for path: " + path + " query:" + query);
        }
    }

    Optional<String> getJwtToken() {
        return jwtToken;
    }

    /**
     * Every upstream call goes through this getter rather than the field.
     */
    RestTemplate getRestTemplate() {
        return restTemplate;
    }

}
