package com.nimbusds.authzstore.rest;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.common.json.JSONObjectWriter;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation store Web API (JAX-RS application). Includes tenant
 * identifier/issuer resolution.
 */
@Path("/")
@ThreadSafe
public class WebAPI extends Application {
    
    
    /**
     * The authorisation store.
     */
    private final InspectableAuthorizationStore authzStore;
    
    
    /**
     * Resolver of tenant identifiers and issuers to authorisation store
     * tenants.
     */
    @Nullable
    private final TenantResolver tenantResolver;
    
    
    /**
     * Creates a new JAX-RS authorisation store Web API application.
     *
     * @param servletContext The servlet context. Must contain a reference to
     *                       an initialised
     *                       {@link InspectableAuthorizationStore}.
     *                       Must not be {@code null}.
     */
    public WebAPI(final @Context ServletContext servletContext) {
        
        Object ctxObject = servletContext.getAttribute(AuthorizationStoreLauncher.STORE_CTX_ATTRIBUTE_NAME);
        
        // instanceof is false for null too. A missing attribute and a value of the wrong type both
        // abort construction.
        if (! (ctxObject instanceof InspectableAuthorizationStore)) {
            throw new RuntimeException("Couldn't load OAuth 2.0 / OpenID Connect authorization store: " +
            "Missing servlet context attribute");
        }
        
        authzStore = (InspectableAuthorizationStore) ctxObject;
        // Casting null succeeds, so tenantResolver is null when the attribute is absent. A value
        // of any other type throws ClassCastException here.
        tenantResolver = (TenantResolver) servletContext.getAttribute(
                TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
        
        Loggers.MAIN_LOG.info("[AS0300] Created new JAX-RS authorization store endpoint instance");
    }


    /**
     * Returns the access token validator for the specified tenant context.
     *
     * @param tenantCtx The tenant context. Not {@code null}.
     *
     * @return The access token validator.
     */
    private SHA256BasedAccessTokenValidator getAccessTokenValidator(final TenantContext tenantCtx) {

        // Each tenant has its own configuration, so a request is checked against the API access
        // token configured for the resolved tenant.
        return Configuration.from(tenantCtx).apiAccessTokenSHA256;
    }
    
    
    @Override
    public Set<Object> getSingletons() {
        
        // A fresh set is built on every call, holding only this instance.
        Set<Object> set = new HashSet<>();
        
        // This instance is registered so the container uses the one built from the servlet
        // context. Otherwise it could construct the resource some other way.
        set.add(this);
        
        Loggers.MAIN_LOG.debug("[AS0301] Registered the authorization store with the JAX-RS container");
        
        return set;
    }
    
    
    /**
     * Simple JAX-RS method that just prints a blank page.
     *
     * @return The blank page string (empty).
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String printBlankPage() {
        
        // A GET on the root path answers with an empty plain-text body.
        return "";
    }


    /**
     * Checks if the specified optional date is acceptable for use in an
     * authorisation. Unix timestamps equivalent to dates on or past
     * January 1, 2030 12:00:00 AM GMT are not accepted.
     *
     * @param date The date to check. May be {@code null}.
     *
     * @return {@code true} if null or before the cut-off date, else
     *         {@code false}.
     */
    private static boolean isAcceptableDate(final @Nullable Instant date) {
        
        // The cut-off is compared in whole epoch seconds, and getEpochSecond rounds toward the
        // past. So 1893455999 passes, 1893456000 fails, and an instant one nanosecond before
        // 1893456000 still passes. A null date passes, so an absent date is never rejected here.
        // Negative, pre-epoch values also pass.
        return date == null || date.getEpochSecond() < 1893456000L;
    }


    /**
     * JAX-RS method that adds a new authorisation or imports an existing
     * one to the authorisation store. If the {@code import} parameter is
     * {@code true} the provided authorisation is imported, else a new
     * authorisation is added.
     *
     * @param returnMode       {@code "tokens"} to generate and return
     *                         corresponding authorisation tokens,
     *                         other/{@code null} value to return an
     *                         authorisation code.
     * @param isImport         {@code "true"} if an existing authorisation
     *                         must be imported.
     * @param authzHeader      The value for the {@code Authorization}
     *                         HTTP header. Must not be {@code null}.
     * @param issuerHeader     The value for the {@code Issuer} HTTP header,
     *                         when running in multi-tenant mode. {@code null}
     *                         if running in single tenant mode.
     * @param tidHeader        The value for the {@code Tenant-ID} HTTP
     *                         header, when running in multi-tenant mode.
     *                         {@code null} if running in single tenant mode.
     * @param authzJSONString  The authorisation to add in JSON format in the
     *                         HTTP POST body. Must not be {@code null}.
     *
     * @return If import: HTTP 204 No Content. If token return mode: HTTP
     *         200 OK with JSON object with the generated tokens. Else HTTP
     *         200 OK with the authorisation code as plain text.
     */
    @Path("/authorizations")
    @POST
    @Consumes("application/json")
    public Response addAuthorization(@QueryParam("return")     final @Nullable String returnMode,
                                     @QueryParam("import")     final @Nullable String isImport,
                                     @HeaderParam("Authorization") final @Nullable String authzHeader,
                                     @HeaderParam("Issuer")    final @Nullable String issuerHeader,
                                     @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
                                     final @Nullable String authzJSONString) {

        TenantContext tenantCtx;

        try {
            // The tenant must be resolved first because the API token validator comes from that
            // tenant's configuration. A resolution failure returns 400 with the exception message,
            // and no token check is made. Per the parameter docs, both headers are null in
            // single-tenant mode.
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0310] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

        // This assert is checked only when assertions are enabled. It records that control reaches
        // this point only with an Authorization header present.
        assert authzHeader != null;

        // isBlank treats a whitespace-only body the same as a missing one, before any JSON parsing
        // is attempted.
        if (StringUtils.isBlank(authzJSONString)) {
            return ErrorResponse.missingRequestBody();
        }

        // Parse the provided JSON-encoded authorisation
        JSONObject jsonObject;
        try {
            jsonObject = JSONObjectUtils.parse(authzJSONString);
        } catch (ParseException e) {
            return ErrorResponse.invalidJSON();
        }

        // The match is case-sensitive, so only the exact string "true" imports. "TRUE", absent or
        // any other value falls through to the add path, where the return parameter then applies.
        if ("true".equals(isImport)) {

            // Import an existing long-lived authorisation

            AuthorizationRecord authzRec;

            try {
                authzRec = ModifiableAuthorizationRecord.parse(jsonObject);
            } catch (ParseException e) {
                return ErrorResponse.invalidAuthorizationObject(e.getMessage());
            }

            // An import checks only the issue date. The update path also checks the update date.
            if (! isAcceptableDate(authzRec.getIssueDate())) {
                return ErrorResponse.invalidAuthorizationObject("iat");
            }

            // The date check runs first, so a bad iat is reported even when the record is also not
            // long-lived.
            if (! authzRec.isLongLived()) {
                return ErrorResponse.longLivedAuthorizationExpected();
            }

            // Store the imported authorisation
            authzStore.doImport(authzRec, tenantCtx);

            // An import returns no body, neither a code nor tokens.
            return Response.noContent().build();

        } else {

            Authorization authz;

            try {
                authz = Authorization.parse(jsonObject);
            } catch (ParseException e) {
                return ErrorResponse.invalidAuthorizationObject(e.getMessage());
            }

            if (! isAcceptableDate(authz.getIssueDate())) {
                return ErrorResponse.invalidAuthorizationObject("iat");
            }

            // Only the exact string "tokens" returns tokens. Any other value, or none, stores the
            // authorisation and returns an authorisation code as plain text.
            if ("tokens".equals(returnMode)) {

                // Generate tokens for the authorisation
                Tokens tokens = authzStore.putAndGetTokens(authz, TokenBinding.NONE, new TokenEncoderSPIContext(), tenantCtx);

                JSONObject out = tokens.toJSONObject();

                // The ID token is added only when present, so the member is absent rather than
                // null.
                if (TokensMetadata.getIDTokenString(tokens) != null) {
                    out.put("id_token", TokensMetadata.getIDTokenString(tokens));
                }

                return Response.ok().entity(out.toJSONString()).type(MediaType.APPLICATION_JSON).build();

            } else {
                // Generate authorisation code for the authorisation
                AuthorizationCode code = authzStore.putAndGetAuthorizationCode(authz, tenantCtx);
                return Response.ok().entity(code.getValue()).type(MediaType.TEXT_PLAIN).build();
            }
        }
    }
    

    /**
     * JAX-RS method that attempts to consume or refresh a particular
     * authorisation.
     *
     * @param authzHeader  The value for the {@code Authorization} HTTP
     *                     header. Must not be {@code null}.
     * @param issuerHeader The value for the {@code Issuer} HTTP header,
     *                     when running in multi-tenant mode. {@code null}
     *                     if running in single tenant mode.
     * @param tidHeader    The value for the {@code Tenant-ID} HTTP
     *                     header, when running in multi-tenant mode.
     *                     {@code null} if running in single tenant mode.
     * @param code         The authorisation code. May be {@code null} if
     *                     the refresh token is specified.
     * @param refreshToken The refresh token. May be {@code null} if the
     *                     authorisation code is specified.
     * @param clientIDStr  The OAuth 2.0 / OpenID Connect client ID.
     * @param redirectURI  The redirect URI.
     * @param codeVerifier The PKCE code verifier. May be {@code null}.
     *
     * @return If successful, HTTP 200 OK with JSON object with the generated
     *         tokens, else an error response.
     */
    @Path("/authorizations")
    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    public Response exchange(@HeaderParam("Authorization") final @Nullable String authzHeader,
                             @HeaderParam("Issuer")        final @Nullable String issuerHeader,
                             @HeaderParam("Tenant-ID")     final @Nullable String tidHeader,
                             @FormParam("code")            final @Nullable String code,
                             @FormParam("refresh_token")   final @Nullable String refreshToken,
                             @FormParam("client_id")       final @Nullable String clientIDStr,
                             @FormParam("redirect_uri")    final @Nullable String redirectURI,
                             @FormParam("code_verifier")   final @Nullable String codeVerifier) {

        TenantContext tenantCtx;

        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0311] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

        assert authzHeader != null;

        // A non-blank code takes precedence, and refresh_token is ignored when both are sent.
        // Whitespace-only values count as absent.
        if (StringUtils.isNotBlank(code)) {
            // Exchange authorisation code for tokens

            if (StringUtils.isBlank(clientIDStr)) {
                // client_id is required only for the code exchange. The refresh branch below
                // accepts a missing client ID and passes null to the store.
                return ErrorResponse.invalidParameter("client_id");
            }

            URI url = null;
            // Only null skips parsing. An empty string is handed to the URI parser, and only a
            // syntax error gives the invalid redirect_uri response.
            if (redirectURI != null) {
                try {
                    url = new URI(redirectURI);
                } catch (URISyntaxException e) {
                    return ErrorResponse.invalidParameter("redirect_uri");
                }
            }

            CodeVerifier pkceVerifier = null;
            // A blank verifier is treated as no PKCE verifier, not as an empty one.
            if (StringUtils.isNotBlank(codeVerifier)) {
                pkceVerifier = new CodeVerifier(codeVerifier);
            }

            AuthorizationCodeGrant codeGrant = new AuthorizationCodeGrant(new AuthorizationCode(code), url, pkceVerifier);

            // Try to consume the authorisation code immediately
            Tokens tokens = authzStore.exchange(
                    new ClientID(clientIDStr),
                    codeGrant,
                    TokenBinding.NONE,
                    new TokenEncoderSPIContext(),
                    tenantCtx);

            // A null result from the store means the code was not accepted, whatever the reason.
            // The caller gets the invalid code response either way.
            if (tokens == null) {
                // Invalid code
                return ErrorResponse.invalidCode();
            }

            JSONObject out = tokens.toJSONObject();

            if (TokensMetadata.getIDTokenString(tokens) != null) {
                out.put("id_token", TokensMetadata.getIDTokenString(tokens));
            }

            return Response.ok().
                    entity(out.toJSONString()).
                    build();

        } else if (StringUtils.isNotBlank(refreshToken)) {
            // Refresh tokens

            // Try to refresh
            Tokens tokens = authzStore.refresh(
                    clientIDStr != null ? new ClientID(clientIDStr) : null,
                    new RefreshToken(refreshToken),
                    TokenBinding.NONE,
                    new TokenEncoderSPIContext(),
                    tenantCtx);

            // A null result means the refresh token was not accepted for this client and tenant.
            if (tokens == null) {
                // Invalid refresh token
                return ErrorResponse.invalidRefreshToken();
            }

            return Response.ok().
                    entity(tokens.toString()).
                    build();

        } else {
            return ErrorResponse.invalidParameter();
        }
    }


    /**
     * JAX-RS method that returns one or more matching authorisations.
     *
     * @param subject      The subject of interest. May be {@code null}
     *                     to specify an unlimited search to all subjects.
     * @param actorStr     The actor of interest. {@code null} if not
     *                     specified.
     * @param clientIDStr  The OAuth 2.0 / OpenID Connect client ID.
     *                     {@code null} to specify an unlimited search
     *                     to all client authorisations.
     * @param authzHeader  The value for the {@code Authorization} HTTP
     *                     header. Must not be {@code null}.
     * @param issuerHeader The value for the {@code Issuer} HTTP header,
     *                     when running in multi-tenant mode. {@code null}
     *                     if running in single tenant mode.
     * @param tidHeader    The value for the {@code Tenant-ID} HTTP
     *                     header, when running in multi-tenant mode.
     *                     {@code null} if running in single tenant mode.
     *
     * @return If a matching authorisation was found, HTTP 200 OK with the
     *         authorisation(s) in JSON format, or an error response if an
     *         authorisation for the specified subject and client couldn't
     *         be found.
     */
    @Path("/authorizations")
    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    @GET
    @Produces("application/json")
    public Response getAuthorization(@QueryParam("subject")     final @Nullable String subject,
                                     @QueryParam("actor") final @Nullable String actorStr,
                                     @QueryParam("client_id")   final @Nullable String clientIDStr,
                                     @HeaderParam("Authorization") final @Nullable String authzHeader,
                                     @HeaderParam("Issuer")    final @Nullable String issuerHeader,
                                     @HeaderParam("Tenant-ID") final @Nullable String tidHeader) {

        TenantContext tenantCtx;

        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0312] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

        assert authzHeader != null;

        String json;

        // Selection order: subject with client gives a single record, subject alone gives all for
        // that subject, client alone gives all for that client, actor gives all with that actor,
        // and nothing gives everything. The actor is only looked at when neither subject nor
        // client is present, except in the first branch, where it narrows the single-record
        // lookup.
        if (StringUtils.isNotBlank(subject) && StringUtils.isNotBlank(clientIDStr)) {

            // Retrieve a particular authorisation for the specified subject and client
            AuthorizationRecord authzRec = authzStore.get(
                    new Subject(subject),
                    actorStr != null ? new Actor(new Subject(actorStr)) : null,
                    new ClientID(clientIDStr),
                    tenantCtx);

            // A null record means no authorisation exists for this subject, actor and client
            // combination in the tenant.
            if (authzRec == null) {
                return ErrorResponse.authorizationNotFound();
            }

            json = authzRec.toJSONString();

            Loggers.AUTHZ_STORE_LOG.trace("Returning authorization: {}", json);

            return Response.ok(json).build();

        } else if (StringUtils.isNotBlank(subject)) {

            // Retrieve all authorisations for the subject
            // Uses a streaming response
            StreamingOutput streamer = (os) -> {
                JSONObjectWriter<AuthorizationRecord> jsonObjectWriter = new JSONObjectWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os)),
                        new ClientIDKeyExtractor()
                );

                // writeStart and writeEnd must bracket whatever the store emits, or the body is
                // not well-formed JSON. Results for a subject are streamed as a JSON object, with
                // ClientIDKeyExtractor supplying each member's key.
                jsonObjectWriter.writeStart();
                authzStore.getAll(new Subject(subject), jsonObjectWriter, tenantCtx);
                jsonObjectWriter.writeEnd();
            };

            // The lambda runs only when the container writes the entity, after this method has
            // returned with 200. A failure inside getAll therefore interrupts a response already
            // under way instead of producing an error status. subject and tenantCtx are captured
            // for that later call.
            return Response.ok(streamer).build();

        } else if (StringUtils.isNotBlank(clientIDStr)) {

            // Retrieve all authorisations for the client
            // Uses a streaming response
            StreamingOutput streamer = (os) -> {
                JSONObjectWriter<AuthorizationRecord> jsonObjectWriter = new JSONObjectWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os)),
                        new SubjectKeyExtractor()
                );

                // Results for a client are streamed as a JSON object, with SubjectKeyExtractor
                // supplying each member's key. writeStart and writeEnd must bracket the store's
                // output.
                jsonObjectWriter.writeStart();
                authzStore.getAll(new ClientID(clientIDStr), jsonObjectWriter, tenantCtx);
                jsonObjectWriter.writeEnd();
            };

            return Response.ok(streamer).build();

        } else if (StringUtils.isNotBlank(actorStr)) {

            // Retrieve all authorisations with the specified actor
            // Uses a streaming response
            StreamingOutput streamer = (os) -> {
                JSONArrayWriter<AuthorizationRecord> jsonArrayWriter = new JSONArrayWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os))
                );

                // Results for an actor are streamed as a plain JSON array, not as a keyed object.
                jsonArrayWriter.writeStart();
                authzStore.getAll(new Actor(new Subject(actorStr)), jsonArrayWriter, tenantCtx);
                jsonArrayWriter.writeEnd();
            };

            return Response.ok(streamer).build();

        } else {

            // Retrieve all authorisations for all subjects and clients
            // Uses a streaming response
            StreamingOutput streamer = (os) -> {
                JSONArrayWriter<AuthorizationRecord> jsonArrayWriter = new JSONArrayWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os))
                );

                jsonArrayWriter.writeStart();
                // With no filter at all, every authorisation in the tenant is streamed as one
                // array.
                authzStore.getAll(jsonArrayWriter, tenantCtx);
                jsonArrayWriter.writeEnd();
            };

            return Response.ok(streamer).build();
        }
    }


    /**
     * JAX-RS method that updates an existing authorisation.
     *
     * @param authzHeader     The value for the {@code Authorization} HTTP
     *                        header. Must not be {@code null}.
     * @param issuerHeader    The value for the {@code Issuer} HTTP header,
     *                        when running in multi-tenant mode. {@code null}
     *                        if running in single tenant mode.
     * @param tidHeader       The value for the {@code Tenant-ID} HTTP
     *                        header, when running in multi-tenant mode.
     *                        {@code null} if running in single tenant mode.
     * @param authzJSONString The updated authorisation in JSON format in the
     *                        HTTP PUT body. Must not be {@code null}.
     *
     * @return HTTP 204 No Content, or an error response.
     */
    @Path("/authorizations")
    @PUT
    @Consumes("application/json")
    public Response updateAuthorization(@HeaderParam("Authorization") final @Nullable String authzHeader,
                                        @HeaderParam("Issuer")        final @Nullable String issuerHeader,
                                        @HeaderParam("Tenant-ID")     final @Nullable String tidHeader,
                                        final @Nullable String authzJSONString) {

        TenantContext tenantCtx;

        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0313] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

        assert authzHeader != null;

        if (StringUtils.isBlank(authzJSONString)) {
            return ErrorResponse.missingRequestBody();
        }

        JSONObject jsonObject;

        try {
            jsonObject = JSONObjectUtils.parse(authzJSONString);
        } catch (ParseException e) {
            return ErrorResponse.invalidJSON();
        }

        AuthorizationRecord authzRec;

        try {
            authzRec = ModifiableAuthorizationRecord.parse(jsonObject);
        } catch (ParseException e) {
            return ErrorResponse.invalidAuthorizationObject(e.getMessage());
        }

        // Check for dates past the cut-off
        if (! isAcceptableDate(authzRec.getIssueDate()) || ! isAcceptableDate(authzRec.getUpdateDate())) {
            // The issue and update dates are both checked, and the error names both fields because
            // either one may have failed.
            return ErrorResponse.invalidAuthorizationObject("iat / uat");
        }

        // This check comes after the date check, so date errors are reported first.
        if (! authzRec.isLongLived()) {
            // Only long-lived authorisations can be updated
            return ErrorResponse.longLivedAuthorizationExpected();
        }

        // Replace the existing authorisation
        if (! authzStore.replace(authzRec, tenantCtx)) {
            // replace returning false means no existing authorisation matched. An update never
            // creates a new record.
            return ErrorResponse.authorizationNotFound();
        }

        return Response.noContent().build();
    }


    /**
     * JAX-RS method that inspects an authorisation code, authorisation
     * request identifier, access token, or refresh token. Optionally
     * revokes an access token and its parent authorisation object.
     *
     * @param revoke       If a valid access token is specified this
     *                     parameter controls whether to revoke the token
     *                     along with its parent authorisation. {@code false}
     *                     to not revoke the token, {@code true} to revoke
     *                     it.
     * @param authzHeader  The value for the {@code Authorization} HTTP
     *                     header. Must not be {@code null}.
     * @param issuerHeader The value for the {@code Issuer} HTTP header,
     *                     when running in multi-tenant mode. {@code null}
     *                     if running in single tenant mode.
     * @param tidHeader    The value for the {@code Tenant-ID} HTTP
     *                     header, when running in multi-tenant mode.
     *                     {@code null} if running in single tenant mode.
     * @param code         The authorisation code. May be {@code null} if
     *                     an access token or refresh token are specified.
     * @param authReqID    The authorisation request identifier. May be
     *                     {@code null} if a refresh token, authorisation
     *                     code, or access token are specified.
     * @param accessToken  The access token. May be {@code null} if a
     *                     refresh token, authorisation code, or auth
     *                     request ID is specified.
     * @param refreshToken The refresh token. May be {@code null} if an
     *                     access token, authorisation code, or auth
     *                     request ID is specified.
     *
     * @return If successful and a refresh token, authorisation code or
     *         auth request ID was specified, HTTP 200 OK with the matching
     *         {@link Authorization authorisation} in JSON object format. If
     *         successful and an access token was specified, HTTP 200 OK
     *         with the metadata of the matching access token in JSON object
     *         format. Else an error response.
     */
    @Path("/inspection")
    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public Response inspect(@QueryParam("revoke")      final boolean revoke,
                            @HeaderParam("Authorization") final @Nullable String authzHeader,
                            @HeaderParam("Issuer")    final @Nullable String issuerHeader,
                            @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
                            @FormParam("code")           final @Nullable String code,
                            @FormParam("auth_req_id")    final @Nullable String authReqID,
                            @FormParam("access_token")   final @Nullable String accessToken,
                            @FormParam("refresh_token")  final @Nullable String refreshToken) {

        TenantContext tenantCtx;

        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0314] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }


        // Only one item is inspected per request, tried in this order: code, auth_req_id,
        // access_token, refresh_token. Blank or whitespace-only values count as absent. The API
        // token check sits inside each branch because the access token branch may skip it.
        if (StringUtils.isNotBlank(code)) {
            // Get the Authorization object for the specified code

            // Authorise the request
            getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

            assert authzHeader != null;

            // A null result means the code is unknown to this tenant.
            ReadOnlyAuthorization authz = authzStore.get(new AuthorizationCode(code), tenantCtx);

            if (authz == null) {
                // Invalid code
                return ErrorResponse.invalidCode();
            }

            return Response.ok(authz.toJSONString()).build();

        } else if (StringUtils.isNotBlank(authReqID)) {
            // Get the Authorization object for the specified authorisation request ID

            // Authorise the request
            getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

            assert authzHeader != null;

            // A null result means the auth request ID is unknown to this tenant.
            ReadOnlyAuthorization authz = authzStore.get(new AuthRequestID(authReqID), tenantCtx);

            if (authz == null) {
                // Invalid auth request ID
                return ErrorResponse.invalidAuthReqID();
            }

            return Response.ok(authz.toJSONString()).build();

        } else if (StringUtils.isNotBlank(accessToken)) {
            // Inspect the specified access token

            if (! authzStore.getConfiguration(tenantCtx).accessToken.allowDirectInspection) {
                // Authorise the request
                getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
            }

            // When direct inspection is allowed, this call runs without the API token check above.
            // The revoke query flag is still honoured on this path either way. There is no assert
            // on the header here because it may legitimately be absent.
            AccessTokenAuthorization tokenAuthz = authzStore.inspect(
                    new TypelessAccessToken(accessToken),
                    revoke,
                    null,
                    tenantCtx
            );

            if (tokenAuthz == null) {
                // Invalid access token
                return ErrorResponse.invalidAccessToken();
            }

            // Access token inspection answers with a JWT claims set built from the token's
            // authorisation. The other branches return authorisation record JSON.
            return Response.ok(AccessTokenAuthorizationFormatter.toJWTClaimsSet(tokenAuthz).toString()).build();

        } else if (StringUtils.isNotBlank(refreshToken)) {
            // Inspect the specified refresh token

            // Authorise the request
            getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

            assert authzHeader != null;

            // A refresh token resolves to its full authorisation record, not to a token-level
            // view.
            AuthorizationRecord authzRec = authzStore.get(new RefreshToken(refreshToken), tenantCtx);

            if (authzRec == null) {
                // Invalid refresh token
                return ErrorResponse.invalidRefreshToken();
            }

            return Response.ok(authzRec.toJSONString()).build();

        } else {
            return ErrorResponse.invalidParameter();
        }
    }


    /**
     * JAX-RS method that returns all available authorisation codes in an
     * unordered JSON array.
     *
     * @param authzHeader   The value for the {@code Authorization} HTTP
     *                      header. Must not be {@code null}.
     * @param issuerHeader The value for the {@code Issuer} HTTP header,
     *                     when running in multi-tenant mode. {@code null}
     *                     if running in single tenant mode.
     * @param tidHeader    The value for the {@code Tenant-ID} HTTP
     *                     header, when running in multi-tenant mode.
     *                     {@code null} if running in single tenant mode.
     *
     * @return HTTP 200 OK with a JSON array.
     */
    @Path("/authorization-codes")
    @GET
    @Produces("application/json")
    public Response getAuthorizationCodes(@HeaderParam("Authorization") final @Nullable String authzHeader,
                                          @HeaderParam("Issuer")        final @Nullable String issuerHeader,
                                          @HeaderParam("Tenant-ID")     final @Nullable String tidHeader) {

        TenantContext tenantCtx;

        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0315] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

        assert authzHeader != null;

        // Uses a streaming response
        StreamingOutput streamer = (os) -> {
            JSONArrayWriter<AuthorizationCode> jsonArrayWriter = new JSONArrayWriter<>(
                    new BufferedWriter(new OutputStreamWriter(os)));
            // The array is opened before the store writes and closed after it. The codes come in
            // whatever order the store emits them.
            jsonArrayWriter.writeStart();
            authzStore.getAuthorizationCodes(jsonArrayWriter, tenantCtx);
            jsonArrayWriter.writeEnd();
        };

        return Response.ok(streamer).build();
    }


    /**
     * JAX-RS method that returns all available authorisation request
     * identifiers in an unordered JSON array.
     *
     * @param authzHeader   The value for the {@code Authorization} HTTP
     *                      header. Must not be {@code null}.
     * @param issuerHeader The value for the {@code Issuer} HTTP header,
     *                     when running in multi-tenant mode. {@code null}
     *                     if running in single tenant mode.
     * @param tidHeader    The value for the {@code Tenant-ID} HTTP
     *                     header, when running in multi-tenant mode.
     *                     {@code null} if running in single tenant mode.
     *
     * @return HTTP 200 OK with a JSON array.
     */
    @Path("/auth-req-ids")
    @GET
    @Produces("application/json")
    public Response getAuthReqIDs(@HeaderParam("Authorization") final @Nullable String authzHeader,
                                  @HeaderParam("Issuer")        final @Nullable String issuerHeader,
                                  @HeaderParam("Tenant-ID")     final @Nullable String tidHeader) {

        TenantContext tenantCtx;

        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0321] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

        assert authzHeader != null;

        // Uses a streaming response
        StreamingOutput streamer = (os) -> {
            JSONArrayWriter<AuthRequestID> jsonArrayWriter = new JSONArrayWriter<>(
                    new BufferedWriter(new OutputStreamWriter(os)));
            // As with the codes, the writer's start and end must wrap the store's output to keep
            // the array well-formed.
            jsonArrayWriter.writeStart();
            authzStore.getAuthRequestIDs(jsonArrayWriter, tenantCtx);
            jsonArrayWriter.writeEnd();
        };

        return Response.ok(streamer).build();
    }
    
    
    /**
     * JAX-RS method that returns all available refresh tokens in an
     * unordered JSON array.
     *
     * @param authzHeader   The value for the {@code Authorization} HTTP
     *                      header. Must not be {@code null}.
     * @param issuerHeader The value for the {@code Issuer} HTTP header,
     *                     when running in multi-tenant mode. {@code null}
     *                     if running in single tenant mode.
     * @param tidHeader    The value for the {@code Tenant-ID} HTTP
     *                     header, when running in multi-tenant mode.
     *                     {@code null} if running in single tenant mode.
     *
     * @return HTTP 200 OK with a JSON array.
     */
    @Path("/refresh-tokens")
    @GET
    @Produces("application/json")
    public Response getRefreshTokens(@HeaderParam("Authorization") final @Nullable String authzHeader,
                                     @HeaderParam("Issuer")        final @Nullable String issuerHeader,
                                     @HeaderParam("Tenant-ID")     final @Nullable String tidHeader) {
        
        TenantContext tenantCtx;
        
        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0316] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
        
        assert authzHeader != null;
        
        // Uses a streaming response
        StreamingOutput streamer = (os) -> {
                JSONArrayWriter<RefreshToken> jsonArrayWriter = new JSONArrayWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os)));
                // The refresh tokens are streamed unordered, in the order the store writes them.
                jsonArrayWriter.writeStart();
                authzStore.getRefreshTokens(jsonArrayWriter, tenantCtx);
                jsonArrayWriter.writeEnd();
            };

        return Response.ok(streamer).build();
    }
    
    
    /**
     * JAX-RS method that returns all available authorised subjects in an
     * unordered JSON string array.
     *
     * @param noDuplicates  If {@code true} all duplicate occurrences are
     *                      removed and the returned array is guaranteed to
     *                      not contain any duplicates.
     * @param authzHeader   The value for the {@code Authorization} HTTP
     *                      header. Must not be {@code null}.
     * @param issuerHeader The value for the {@code Issuer} HTTP header,
     *                     when running in multi-tenant mode. {@code null}
     *                     if running in single tenant mode.
     * @param tidHeader    The value for the {@code Tenant-ID} HTTP
     *                     header, when running in multi-tenant mode.
     *                     {@code null} if running in single tenant mode.
     *
     * @return HTTP 200 OK with a JSON array.
     */
    @Path("/subjects")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSubjects(@QueryParam("no_duplicates") @DefaultValue("false") final boolean noDuplicates,
                                @HeaderParam("Authorization")                       final @Nullable String authzHeader,
                                @HeaderParam("Issuer")                              final @Nullable String issuerHeader,
                                @HeaderParam("Tenant-ID")                           final @Nullable String tidHeader) {
        
        TenantContext tenantCtx;
        
        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0317] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
        
        assert authzHeader != null;
        
        // Return a set of subjects, with duplicates unless removal is requested
        
        // Uses a streaming response
        StreamingOutput streamer = (os) -> {
                // noDuplicates comes from the query and defaults to false, so duplicates are kept
                // unless the caller asks for them to be removed. Removal is left to the writer.
                JSONArrayWriter<Subject> jsonArrayWriter = new JSONArrayWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os)), noDuplicates);
                jsonArrayWriter.writeStart();
                authzStore.getSubjects(jsonArrayWriter, tenantCtx);
                jsonArrayWriter.writeEnd();
            };

        return Response.ok(streamer).build();
    }


    /**
     * JAX-RS method that returns all available authorised actors in an
     * unordered JSON string array.
     *
     * @param noDuplicates  If {@code true} all duplicate occurrences are
     *                      removed and the returned array is guaranteed to
     *                      not contain any duplicates.
     * @param authzHeader   The value for the {@code Authorization} HTTP
     *                      header. Must not be {@code null}.
     * @param issuerHeader The value for the {@code Issuer} HTTP header,
     *                     when running in multi-tenant mode. {@code null}
     *                     if running in single tenant mode.
     * @param tidHeader    The value for the {@code Tenant-ID} HTTP
     *                     header, when running in multi-tenant mode.
     *                     {@code null} if running in single tenant mode.
     *
     * @return HTTP 200 OK with a JSON array.
     */
    @Path("/actors")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActors(@QueryParam("no_duplicates") @DefaultValue("false") final boolean noDuplicates,
                              @HeaderParam("Authorization")                       final @Nullable String authzHeader,
                              @HeaderParam("Issuer")                              final @Nullable String issuerHeader,
                              @HeaderParam("Tenant-ID")                           final @Nullable String tidHeader) {

        TenantContext tenantCtx;

        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0318] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

        assert authzHeader != null;

        // Return a set of actors, with duplicates unless removal is requested

        // Uses a streaming response
        StreamingOutput streamer = (os) -> {
            // Actors get their own array writer type, and the duplicate flag is passed through to
            // it in the same way.
            ActorJSONArrayWriter jsonArrayWriter = new ActorJSONArrayWriter(
                    new BufferedWriter(new OutputStreamWriter(os)), noDuplicates);
            jsonArrayWriter.writeStart();
            authzStore.getActors(jsonArrayWriter, tenantCtx);
            jsonArrayWriter.writeEnd();
        };

        return Response.ok(streamer).build();
    }


    /**
     * JAX-RS method that returns all available authorised clients in an
     * unordered JSON string array.
     *
     * @param noDuplicates  If {@code true} all duplicate occurrences are
     *                      removed and the returned array is guaranteed to
     *                      not contain any duplicates.
     * @param authzHeader   The value for the {@code Authorization} HTTP
     *                      header. Must not be {@code null}.
     * @param issuerHeader The value for the {@code Issuer} HTTP header,
     *                     when running in multi-tenant mode. {@code null}
     *                     if running in single tenant mode.
     * @param tidHeader    The value for the {@code Tenant-ID} HTTP
     *                     header, when running in multi-tenant mode.
     *                     {@code null} if running in single tenant mode.
     *
     * @return HTTP 200 OK with a JSON array.
     */
    @Path("/clients")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getClients(@QueryParam("no_duplicates") @DefaultValue("false") final boolean noDuplicates,
                               @HeaderParam("Authorization")                       final @Nullable String authzHeader,
                               @HeaderParam("Issuer")                              final @Nullable String issuerHeader,
                               @HeaderParam("Tenant-ID")                           final @Nullable String tidHeader) {
        
        TenantContext tenantCtx;
        
        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0319] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

        assert authzHeader != null;

        // Return a set of clients, with duplicates unless removal is requested

        // Uses a streaming response
        StreamingOutput streamer = (os) -> {
                // With no_duplicates absent the array may repeat a client ID, once per
                // authorisation the store reports.
                JSONArrayWriter<ClientID> jsonArrayWriter = new JSONArrayWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os)), noDuplicates);
                jsonArrayWriter.writeStart();
                authzStore.getClients(jsonArrayWriter, tenantCtx);
                jsonArrayWriter.writeEnd();
            };

        return Response.ok(streamer).build();
    }
    
    
    /**
     * JAX-RS method that revokes one or more authorisations.
     *
     * @param quietParam      Controls whether a quiet operation is required
     *                        (omits returning the revoked authorisation
     *                        object(s)). Parameter {@code quiet=true}
     *                        requires a quiet operation, any other value
     *                        will return the revoked authorisation
     *                        object(s).
     * @param refreshToken    The refresh token of authorisation to revoke.
     *                        May be {@code null} if an access token or
     *                        (subject, client_id) are specified.
     * @param accessToken     The access token of authorisation to revoke.
     *                        Specify this or the refresh token. May be
     *                        {@code null} if a refresh token or (subject,
     *                        client_id) are specified.
     * @param subjectStr      The subject of authorisation to revoke.
     *                        Specify this in conjunction with client_id.
     *                        May be {@code null} if a refresh token or
     *                        access token are specified.
     * @param actorStr        The actor of authorisation to revoke.
     * @param clientIDStr     The ID of the client to which the
     *                        authorisation was issued. Specify this in
     *                        conjunction with subject. May be
     *                        {@code null} if a refresh token or access
     *                        token are specified.
     * @param timestampParam  Optional Unix timestamp, {@code null} to omit.
     *                        Not supported with token based revocation.
     * @param authzHeader     The value for the {@code Authorization} HTTP
     *                        header. Must not be {@code null}.
     * @param issuerHeader    The value for the {@code Issuer} HTTP header,
     *                        when running in multi-tenant mode. {@code null}
     *                        if running in single tenant mode.
     * @param tidHeader       The value for the {@code Tenant-ID} HTTP
     *                        header, when running in multi-tenant mode.
     *                        {@code null} if running in single tenant mode.
     *
     * @return If the quiet operation has been requested, HTTP 204 No Content
     *         on success. If the quiet operation hasn't been requested, HTTP
     *         200 OK with the revoked authorisation object in JSON (when a
     *         refresh token, access token, or subject and client identifier
     *         have been specified) or streamed JSON format (when only a
     *         subject, actor or client identifier is specified). Else an
     *         error response.
     */
    @Path("/revocation")
    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json")
    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public Response revokeAuthorization(@QueryParam("quiet")        final String quietParam,
                                        @FormParam("refresh_token") final @Nullable String refreshToken,
                                        @FormParam("access_token")  final @Nullable String accessToken,
                                        @FormParam("subject")       final @Nullable String subjectStr,
                                        @FormParam("actor")         final @Nullable String actorStr,
                                        @FormParam("client_id")     final @Nullable String clientIDStr,
                                        @FormParam("timestamp")     final @Nullable Long timestampParam,
                                        @HeaderParam("Authorization") final @Nullable String authzHeader,
                                        @HeaderParam("Issuer")      final @Nullable String issuerHeader,
                                        @HeaderParam("Tenant-ID")   final @Nullable String tidHeader) {

        TenantContext tenantCtx;
        
        try {
            tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
        } catch (TenantUnavailableException e) {
            Loggers.AUTHZ_STORE_LOG.error("[AS0320] Invalid request: {}", e.getMessage());
            return ErrorResponse.badRequest(e.getMessage());
        }

        // Authorise the request
        getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
        
        // The match ignores case, so "TRUE" also means quiet. A missing parameter or any other
        // value means not quiet. The import flag in addAuthorization, by contrast, needs exactly
        // "true".
        boolean quiet = "true".equalsIgnoreCase(quietParam);

        // If null no timestamp will be applied
        @Nullable Instant ts = timestampParam != null ? Instant.ofEpochSecond(timestampParam) : null;

        // Branches are tried in a fixed order: access token, refresh token, subject with client,
        // subject alone, actor alone, client alone. Only the first non-blank match is used and the
        // other parameters are ignored. The token-based branches reject any timestamp before
        // touching the store, so a request carrying both a token and a timestamp revokes nothing.
        if (StringUtils.isNotBlank(accessToken)) {
            //  Revoke authorisation object for the particular access token

            if (ts != null) {
                // The timestamp is rejected even though the access token might be valid, and the
                // store is not called.
                return ErrorResponse.timestampNotSupportedWithTokenBasedRevocation();
            }

            OptionalAuthorizationRecord authzRec = authzStore.revoke(null, new TypelessAccessToken(accessToken), tenantCtx);

            // A null result means the store did not recognise the token at all. It is checked
            // before quiet, so quiet=true still yields the error for an unknown token.
            if (authzRec == null) {
                // Invalid access token
                return ErrorResponse.invalidAccessToken();
            }

            // A non-null but empty result means the token was valid but had no authorisation
            // record behind it. This gives the same 204 as a quiet request, so a 204 alone doesn't
            // say whether a record was revoked.
            if (authzRec.isNone()) {
                // Other than the access token no existing authorisation object
                return Response.noContent().build();
            }

            if (quiet) {
                // Request for quiet operation
                return Response.noContent().build();
            }

            // This is reached only after the null and empty checks, so get() always has a record
            // here.
            return Response.ok().entity(authzRec.get().toJSONString()).build();

        } else if (StringUtils.isNotBlank(refreshToken)) {
            // Revoke authorisation object for the particular refresh token

            if (ts != null) {
                // The timestamp is likewise rejected for refresh-token revocation before the store
                // is called.
                return ErrorResponse.timestampNotSupportedWithTokenBasedRevocation();
            }

            OptionalAuthorizationRecord authzRec = authzStore.revoke(new RefreshToken(refreshToken), tenantCtx);

            // A null result means the refresh token was not recognised. This is checked before
            // quiet.
            if (authzRec == null) {
                // Invalid refresh token
                return ErrorResponse.invalidRefreshToken();
            }

            if (authzRec.isNone()) {
                // Other than the refresh token no existing authorisation object
                return Response.noContent().build();
            }

            if (quiet) {
                // Request for quiet operation
                return Response.noContent().build();
            }

            return Response.ok().entity(authzRec.get().toJSONString()).build();

        } else if (StringUtils.isNotBlank(subjectStr) && StringUtils.isNotBlank(clientIDStr)) {
            // Revoke authorisation objects for the particular subject-client pair

            OptionalAuthorizationRecord authzRec = authzStore.revoke(
                    new Subject(subjectStr),
                    actorStr != null ? new Actor(new Subject(actorStr)) : null,
                    new ClientID(clientIDStr),
                    ts,
                    tenantCtx);

            // No matching record and a quiet request both answer 204. The caller can't tell them
            // apart from the status.
            if (authzRec.isNone()) {
                // No existing authorisation object
                return Response.noContent().build();
            }

            if (quiet) {
                // Request for quiet operation
                return Response.noContent().build();
            }

            return Response.ok().entity(authzRec.get().toJSONString()).build();
                
        } else if (StringUtils.isNotBlank(subjectStr)) {
            // Revoke authorisation objects for the subject across all clients

            if (quiet) {
                // In quiet mode the revocation runs now, synchronously, and a no-op consumer
                // discards the revoked records. The streamed branch below defers the revocation
                // until the entity is written.
                authzStore.revokeAll(new Subject(subjectStr), ts, (authorizationRecord) -> {}, tenantCtx);
                return Response.noContent().build();
            }

            // Return the revoked authorisations as a stream
            StreamingOutput streamer = (os) -> {
                JSONObjectWriter<AuthorizationRecord> jsonObjectWriter = new JSONObjectWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os)),
                        new ClientIDKeyExtractor()
                );

                jsonObjectWriter.writeStart();
                // The revocation itself happens inside the stream. It runs only when the container
                // writes this entity, after the method has returned with 200, not before. A store
                // failure at that point breaks a response that has already begun.
                authzStore.revokeAll(new Subject(subjectStr), ts, jsonObjectWriter, tenantCtx);
                jsonObjectWriter.writeEnd();
            };

            return Response.ok(streamer).build();

        } else if (StringUtils.isNotBlank(actorStr)) {
            // Revoke authorisation objects for the actor across all clients

            if (quiet) {
                // The quiet actor revocation also runs synchronously, and the revoked records are
                // discarded.
                authzStore.revokeAll(new Actor(new Subject(actorStr)), ts, (authorizationRecord) -> {}, tenantCtx);
                return Response.noContent().build();
            }

            // Return the revoked authorisations as a stream
            StreamingOutput streamer = (os) -> {
                // Revoked authorisations for an actor are streamed as a plain array. The subject
                // and client branches stream keyed objects instead.
                JSONArrayWriter<AuthorizationRecord> jsonArrayWriter = new JSONArrayWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os))
                );

                jsonArrayWriter.writeStart();
                authzStore.revokeAll(new Actor(new Subject(actorStr)), ts, jsonArrayWriter, tenantCtx);
                jsonArrayWriter.writeEnd();
            };

            return Response.ok(streamer).build();

        } else if (StringUtils.isNotBlank(clientIDStr)) {
            // Revoke authorisation objects for the client across all subjects

            if (quiet) {
                // The quiet client revocation also runs synchronously, and the revoked records are
                // discarded.
                authzStore.revokeAll(new ClientID(clientIDStr), ts, (authorizationRecord) -> {}, tenantCtx);
                return Response.noContent().build();
            }

            // Return the revoked authorisations as a stream
            StreamingOutput streamer = (os) -> {
                JSONObjectWriter<AuthorizationRecord> jsonObjectWriter = new JSONObjectWriter<>(
                        new BufferedWriter(new OutputStreamWriter(os)),
                        new SubjectKeyExtractor()
                );

                jsonObjectWriter.writeStart();
                // As with the subject branch, the revocation here happens only when the container
                // writes the entity. The results are keyed by SubjectKeyExtractor.
                authzStore.revokeAll(new ClientID(clientIDStr), ts, jsonObjectWriter, tenantCtx);
                jsonObjectWriter.writeEnd();
            };

            return Response.ok(streamer).build();

        } else {
            // The error is reached when no token and none of subject, actor or client_id is given.
            return ErrorResponse.invalidParameter();
        }
    }
}
