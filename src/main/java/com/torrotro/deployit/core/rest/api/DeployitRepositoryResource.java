/*
 * Extends the repository REST resource so that query results are sorted with an injected
 * `ConfigurationItemIdComparator`, but only when the caller turns off pagination. All other
 * constructor arguments go straight to the parent. Deletes check the import-remove permission or
 * the repository edit permission, depending on the root id.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.ordering.ConfigurationItemIdComparator;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;

@Controller
@PublicApi
public class DeployitRepositoryResource extends RepositoryResource {
    /**
     * Used only to order unpaginated `queryV2` results.
     */
    private final ConfigurationItemIdComparator comparator;

    @Autowired
    public DeployitRepositoryResource(RepositoryService repositoryService, Validator validator,
                                      RoleService roleService, WorkDirFactory workDirFactory,
                                      ConfigurationItemIdComparator comparator,
                                      SourceArtifactEnricher enricher,
                                      @Value("#{allowedConvertibleTypes}") List<Type> allowedConvertibleTypes) {
        super(repositoryService, validator, roleService, workDirFactory, enricher, allowedConvertibleTypes);
        this.comparator = comparator;
    }

    // Uses the import-remove permission where it applies, otherwise requires repository edit rights
    protected void checkDeletePermission(String rootId) {
        if (DeployitPermissions.IMPORT_REMOVE.isApplicableTo(rootId)) {
            checkPermission(DeployitPermissions.IMPORT_REMOVE, rootId);
        } else {
            checkPermission(PlatformPermissions.EDIT_REPO, rootId);
        }
    }

    @Override
    public List<ConfigurationItemId> queryV2(Type type, String parent, String ancestor, String namePattern, String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage) {
        // The parent runs the query with every filter, and the list it returns is sorted in place
        // below rather than copied.
        List<ConfigurationItemId> result = super.queryV2(type, parent, ancestor, namePattern, idPattern, lastModifiedBefore, lastModifiedAfter, page, resultPerPage);

        // For example, `resultPerPage` of 0 or -1 means the whole result is sorted, while 20
        // returns the parent's order unchanged.
        if (isNoPagination(resultPerPage)) {
            sort(result);
        }
        return result;
    }

    private void sort(List<ConfigurationItemId> result) {
        // Sorts in place, so the returned list must be modifiable. `Collections.sort` is stable,
        // so items the comparator ranks equal keep their relative order.
        Collections.sort(result, comparator);
    }

    private boolean isNoPagination(long resultPerPage) {
        // Zero and every negative value count as "no pagination".
        return resultPerPage <= 0;
    }
}
