/*
 * Serves the repository over JAX-RS as JSON. queryV2 lists matching configuration items as id and
 * type pairs, and delete removes one after a permission check. Of the constructor's arguments only
 * the repository service is kept. The query becomes SearchParameters for RepositoryService.list.
 * With an id pattern, every result is fetched, filtered and paged here; otherwise paging is left
 * to the repository. delete first calls the overridable checkDeletePermission.
 * DateTimeParamConverterProvider lets the date query parameters arrive as Joda DateTime.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.SecurityServiceLocator;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.joda.time.DateTime;

/**
 * The repository's REST resource: searches, and deletes with the permission its subclass asks for.
 */
@Path("/repository")
@Produces(MediaType.APPLICATION_JSON)
public abstract class RepositoryResource {
    private final RepositoryService repositoryService;

    protected RepositoryResource(RepositoryService repositoryService, Validator validator, RoleService roleService,
                                 WorkDirFactory workDirFactory, SourceArtifactEnricher enricher, List<Type> allowedConvertibleTypes) {
        this.repositoryService = repositoryService;
    }

    /**
     * Name and id patterns take % as a wildcard; a page size of zero or less means no paging.
     */
    @GET
    @Path("v2/query")
    public List<ConfigurationItemId> queryV2(@QueryParam("type") Type type, @QueryParam("parent") String parent,
                                             @QueryParam("ancestor") String ancestor, @QueryParam("namePattern") String namePattern,
                                             @QueryParam("idPattern") String idPattern,
                                             @QueryParam("lastModifiedBefore") DateTime lastModifiedBefore,
                                             @QueryParam("lastModifiedAfter") DateTime lastModifiedAfter,
                                             @QueryParam("page") @DefaultValue("0") long page,
                                             @QueryParam("resultsPerPage") @DefaultValue("-1") long resultPerPage) {
        // The name pattern goes to the repository; the id pattern is never part of the search.
        SearchParameters parameters = new SearchParameters().setType(type).setParent(parent).setAncestor(ancestor).setName(namePattern);
        if (lastModifiedBefore != null) {
            parameters.setBefore(lastModifiedBefore.toGregorianCalendar());
        }
        if (lastModifiedAfter != null) {
            parameters.setAfter(lastModifiedAfter.toGregorianCalendar());
        }
        // Each % becomes .* and everything else is quoted literally, so "Applications/%/v1" gives
        // \QApplications/\E.*\Q/v1\E, and matches() must cover the whole id.
        Pattern ids = idPattern == null ? null : Pattern.compile(("\\Q" + idPattern + "\\E").replace("%", "\\E.*\\Q"));
        // Repository paging would cut the list before the id filter, so it is used only without an
        // id pattern.
        if (resultPerPage > 0 && ids == null) {
            parameters.setPage(page).setResultsPerPage(resultPerPage);
        }
        List<ConfigurationItemId> result = new ArrayList<>();
        for (ConfigurationItemData data : repositoryService.list(parameters)) {
            if (ids == null || ids.matcher(data.getId()).matches()) {
                result.add(new ConfigurationItemId(data.getId(), data.getType()));
            }
        }
        if (resultPerPage > 0 && ids != null) {
            // The id pattern is matched here, so its pages are taken from the matches.
            long from = Math.min(page * resultPerPage, result.size());
            // Copied so the answer does not hold a view into the full result list.
            return new ArrayList<>(result.subList((int) from, (int) Math.min(from + resultPerPage, result.size())));
        }
        return result;
    }

    @DELETE
    @Path("ci/{ID:.+}")
    public void delete(@PathParam("ID") String id) {
        // Checked before anything changes, so a refused user leaves the repository as it was.
        checkDeletePermission(id);
        repositoryService.delete(id);
    }

    protected void checkDeletePermission(String id) {
        // Default rule: EDIT_REPO on the id being deleted.
        checkPermission(PlatformPermissions.EDIT_REPO, id);
    }

    /**
     * Refuses the logged-in user without the permission on the CI.
     */
    protected void checkPermission(Permission permission, String id) {
        if (!SecurityServiceLocator.getPermissionEnforcer().hasLoggedInUserPermission(Collections.singletonList(permission), id)) {
            // JAX-RS answers ForbiddenException with HTTP 403.
            throw new ForbiddenException("Permission " + permission + " on " + id + " is not granted to you");
        }
    }

    /**
     * Reads the query's dates in ISO 8601.
     */
    @Provider
    public static class DateTimeParamConverterProvider implements ParamConverterProvider {
        @Override
        @SuppressWarnings("unchecked")
        public <T> ParamConverter<T> getConverter(Class<T> rawType, java.lang.reflect.Type genericType, Annotation[] annotations) {
            if (rawType != DateTime.class) {
                // Null tells JAX-RS this provider has no converter for the type, so it looks
                // elsewhere.
                return null;
            }
            return (ParamConverter<T>) new ParamConverter<DateTime>() {
                public DateTime fromString(String value) {
                    return DateTime.parse(value);
                }

                public String toString(DateTime value) {
                    // Writes ISO 8601 too, so fromString reads back what this writes.
                    return value.toString();
                }
            };
        }
    }
}
