/*
 * Exposes the manager's HTTP API under /manager/v1: one POST route that reads a JSON Action and
 * runs it, plus read routes for defaults info, audit entries and a streamed billing report. An
 * action goes through these steps in order: forward it to the leader if needed, choose a request
 * id, resolve and authorize a principal, tag the thread name and ThreadLocalContext with both,
 * write audit rows, then perform it. The finally block restores the thread name and clears
 * ThreadLocalContext, so this per-request state does not carry over to the next request on the
 * same worker thread.
 */
package io.imply.cloud.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import io.imply.cloud.exception.AccessDeniedException;
import io.imply.cloud.manager.action.Action;
import io.imply.cloud.manager.action.AuthenticatedAction;
import io.imply.cloud.manager.action.BaseAction;
import io.imply.cloud.manager.util.ManagerLeaderProxy;
import io.imply.cloud.model.AuditEntry;
import io.imply.cloud.model.DefaultsAndSupportedValues;
import io.imply.cloud.model.DefaultsAndSupportedValuesForVersion;
import io.imply.cloud.model.ImpersonatedUser;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.AuditDataManager;
import io.imply.cloud.persistence.UserDataManager;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ThreadUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.skife.jdbi.v2.exceptions.DBIException;
import org.skife.jdbi.v2.exceptions.NoResultsException;

@Path("/manager/v1")
public class ManagerResource
{
    private static final Logger log = new Logger(ManagerResource.class);

    private final ManagerToolbox toolbox;
    private final ManagerConfig config;
    private final UserDataManager userDataManager;
    private final AuditDataManager auditDataManager;
    private final ManagerLeader managerLeader;
    private final ObjectMapper objectMapper;
    private final ManagerLeaderProxy managerLeaderProxy;

    @Inject
    public ManagerResource(
        final ManagerToolbox toolbox,
        final AuditDataManager auditDataManager,
        final ManagerLeader managerLeader,
        final ManagerLeaderProxy managerLeaderProxy)
    {
        this.toolbox = toolbox;
        this.config = toolbox.getManagerConfig();
        this.userDataManager = toolbox.getUserDataManager();
        this.objectMapper = toolbox.getObjectMapper();
        this.auditDataManager = auditDataManager;
        this.managerLeader = managerLeader;
        this.managerLeaderProxy = managerLeaderProxy;
    }

    @POST
    @Path("action")
    @Produces(MediaType.APPLICATION_JSON)
    public Response actionPost(
            @HeaderParam("X-Request-ID") final String requestIdUser,
            @Context final HttpServletResponse response,
            @Context final HttpServletRequest request,
            byte[] data) throws Exception
    {
        // The raw bytes are kept because a non-leader forwards exactly this body to the leader,
        // not a re-serialized Action.
        final Action action = objectMapper.readValue(data, Action.class);

        // Only leader-only actions are forwarded; anything else runs on whichever node received
        // it.
        if (!isLeading() && action.isHandleableByLeaderOnly()) {
            return managerLeaderProxy.proxyRequest(request, data);
        }

        // A missing or empty header yields the first 23 characters of a random UUID, which is its
        // first four dash-separated groups (8+1+4+1+4+1+4). The UUID is generated even when the
        // header is present.
        String requestId = (String) StringUtils.defaultIfEmpty(
            requestIdUser,
            UUID.randomUUID().toString().substring(0, 23)
        );

        // A fresh span id is the first 8 hex characters of a UUID. The parent span id is null when
        // the X-B3-ParentSpanId header is absent, and it is stored as null.
        String spanId = UUID.randomUUID().toString().substring(0, 8);
        String parentSpanId = request.getHeader("X-B3-ParentSpanId");

        // A non-empty requestId in the action's context overrides both the header value and the
        // generated id.
        if (action instanceof BaseAction
            && ((BaseAction) action).getContext() != null
            && ((BaseAction) action).getContext().get("requestId") != null
            && !((String) ((BaseAction) action).getContext().get("requestId")).isEmpty()
        ) {
            requestId = (String) ((BaseAction) action).getContext().get("requestId");
        }

        User principal;

        if (action instanceof AuthenticatedAction) {
            final AuthenticatedAction authenticatedAction = (AuthenticatedAction) action;

            // The configured super principal skips user lookup, isAuthorized and impersonation,
            // and runs as a synthetic SUPER_PRINCIPAL user.
            if (isSuperPrincipal(authenticatedAction.getPrincipalId())) {
                principal = new User("SUPER_PRINCIPAL", "SUPER_PRINCIPAL", null, null, null, null);
            } else {
                principal = getUser(request, authenticatedAction);

                // Authorization is checked against the real user before any impersonation
                // wrapping, so the impersonator never affects the decision.
                if (!authenticatedAction.isAuthorized(principal)) {
                    throw new AccessDeniedException(
                        String.format(
                            "Authorization failed: principal [%s] is not allowed to perform this action",
                            principal.getUserId()
                        )
                    );
                }

                principal = maybeUpdateWithImpersonator(request, authenticatedAction, principal);
            }

        } else {
            // Actions that are not AuthenticatedAction run as a synthetic ANONYMOUS user and are
            // not authorized at all.
            principal = new User("ANONYMOUS", "ANONYMOUS", null, null, null, null);
        }

        String originalThreadName = Thread.currentThread().getName();
        // The thread name is extended with the user and request id so that log lines from this
        // request carry them. The original name is captured first so it can be restored.
        Thread.currentThread().setName(
            ThreadUtils.getExtendedThreadName(originalThreadName, principal.getDetailedUserId(), requestId)
        );

        if (action.logRequestAsDebugLevel()) {
            log.debug("#%s %s", principal.getDetailedUserId(), action);
        } else {
            log.info("#%s %s", principal.getDetailedUserId(), action);
        }

        try {
            // A new cache id is drawn for every request, so anything keyed by it in
            // ThreadLocalContext is per request.
            ThreadLocalContext.setCacheId(UUID.randomUUID().toString().substring(0, 8));
            ThreadLocalContext.setRequestId(requestId);
            ThreadLocalContext.setParentSpanId(parentSpanId);
            ThreadLocalContext.setSpanId(spanId);
            ThreadLocalContext.setPrincipal(principal);

            // The chosen request id and user are echoed back, letting a caller match the response
            // to the audit entries written below.
            response.setHeader("X-Request-ID", requestId);
            response.setHeader("X-User-ID", principal.getDetailedUserId());

            // Audit rows are written before perform, so an action that then throws still leaves
            // its entries.
            if (!Action.getNonAuditedActions().contains(action.getClass())) {
                // Each account id gets its own entry, all sharing one request id. For example, an
                // action naming accounts A and B writes two rows.
                if (action.getAccountIds() != null && !action.getAccountIds().isEmpty()) {
                    for (String accountId : action.getAccountIds()) {
                        auditDataManager.insert(new AuditEntry(
                            principal.getDetailedUserId(),
                            accountId,
                            requestId,
                            action.getClass().getSimpleName(),
                            action.toString(),
                            DateTime.now()
                        ));
                    }
                } else {
                    // An action with null or empty account ids still gets one row, with a null
                    // account.
                    auditDataManager.insert(new AuditEntry(
                        principal.getDetailedUserId(),
                        null,
                        requestId,
                        action.getClass().getSimpleName(),
                        action.toString(),
                        DateTime.now()
                    ));
                }
            }

            // Whatever perform returns becomes the response entity, serialized as JSON.
            return Response.ok(action.perform()).build();
        } finally {
            ThreadLocalContext.clear();
            Thread.currentThread().setName(originalThreadName);
        }
    }

    @GET
    @Path("info")
    @Produces(MediaType.APPLICATION_JSON)
    public DefaultsAndSupportedValues getInfo(@QueryParam("accountId") String accountId)
    {
        // Both info routes hand the optional accountId, which is null when absent, straight to the
        // InfoRouteManager.
        return toolbox.getInfoRouteManager().getDefaultsAndSupportedValues(accountId);
    }

    @GET
    @Path("info/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public DefaultsAndSupportedValuesForVersion getInfoForVersion(
        @PathParam("version") String version,
        @QueryParam("accountId") String accountId)
    {
        return toolbox.getInfoRouteManager().getDefaultsAndSupportedValuesForVersion(accountId, version);
    }

    @GET
    @Path("audit/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public AuditEntry getAuditEntry(
        @PathParam("requestId") String requestId) {
        return auditDataManager.get(requestId);
    }

    @GET
    @Path("billing-report")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBillingReport(@QueryParam("start") final String start, @QueryParam("end") final String end)
    {
        // The report is produced only when the container writes the response body, after this
        // method has returned, so any failure in generateReport happens during streaming.
        final StreamingOutput output = new StreamingOutput()
        {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException
            {
                toolbox.getBillingReportManager().generateReport(output, start, end);
            }
        };
        // The download is named from the current date in yyyy-MM-dd form.
        return Response
            .ok(output)
            .header(
                "Content-Disposition",
                String.format("attachment;filename=report-%s.csv", DateTime.now().toString("yyyy-MM-dd"))
            )
            .build();
    }

    private boolean isSuperPrincipal(String principal)
    {
        // With no super principal configured, this always returns false, so a null principal id
        // can never match.
        return config.getSuperPrincipal() != null && config.getSuperPrincipal().equals(principal);
    }

    private boolean isLeading()
    {
        return managerLeader.isLeader();
    }

    private User getUser(HttpServletRequest request, AuthenticatedAction action)
    {
        // A User already set as the request principal by the servlet container takes precedence.
        // Only otherwise is the user looked up by the action's principal id.
        if (request.getUserPrincipal() instanceof User) {
            return (User) request.getUserPrincipal();
        } else {
            return getBuiltinUser(action);
        }
    }

    private User getBuiltinUser(AuthenticatedAction action)
    {
        try {
            return userDataManager.get(action.getPrincipalId());
        }
        catch (DBIException e) {
            // A missing user, whether NoResultsException is thrown directly or wrapped as the
            // cause, becomes AccessDeniedException. Any other database error is rethrown
            // unchanged.
            if (e instanceof NoResultsException || (e.getCause() != null && e.getCause() instanceof NoResultsException)) {
                throw new AccessDeniedException(
                    String.format("Authorization failed: principal [%s] was not found", action.getPrincipalId())
                );
            } else {
                throw e;
            }
        }
    }

    private User maybeUpdateWithImpersonator(HttpServletRequest request, AuthenticatedAction action, User user)
    {
        // An ImpersonatedUser request principal is returned as is, replacing the user argument
        // entirely.
        if (request.getUserPrincipal() instanceof ImpersonatedUser) {
            return (ImpersonatedUser) request.getUserPrincipal();
        } else {
            return maybeGetBuiltinImpersonator(action, user);
        }
    }

    private User maybeGetBuiltinImpersonator(AuthenticatedAction action, User user)
    {
        // Otherwise an "impersonator" entry in the action context wraps the authorized user; its
        // value must be a String or the cast fails.
        if (action.getContext() != null && action.getContext().get("impersonator") != null) {
            return new ImpersonatedUser(user, (String) action.getContext().get("impersonator"));
        } else {
            return user;
        }
    }
}
