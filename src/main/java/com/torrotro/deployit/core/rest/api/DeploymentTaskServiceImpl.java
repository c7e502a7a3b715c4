/*
 * Turns REST deployment requests into prepared Deployment objects, step previews and registered
 * engine tasks. The prepare and generate methods read configuration items from the repository,
 * check permissions, and either build a new Deployment through the object generator or add
 * generated deployeds to the one passed in. createTask validates the deployment, builds a
 * TaskSpecification through createDeploymentTask (which picks the deploy or undeploy path),
 * registers it with the engine and publishes an event; startDeploymentTask later executes it by
 * id. Previews follow the same build path in preview mode and are kept, together with their
 * workdir, in a cache keyed by deployment id. Methods that change a deployment drop its cache
 * entry so a stale preview is not served, and removing an entry deletes its workdir.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.engine.api.dto.AbstractDto;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.engine.spi.event.TaskCreatedEvent;
import com.torrotro.deployit.engine.spi.event.TaskStartedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import com.torrotro.deployit.engine.tasker.PreviewStepAdapter;
import com.torrotro.deployit.engine.tasker.StepBlock;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.CompositePackage;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.dependency.DependencyService;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.service.deployment.DeploymentTaskService;
import com.torrotro.deployit.service.deployment.GeneratedDeployeds;
import com.torrotro.deployit.service.deployment.RollbackService;
import com.torrotro.deployit.service.replacement.Dictionaries;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.service.validation.Validator.ValidationsFailedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.find;
import static com.google.common.collect.Iterables.size;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Maps.transformValues;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.api.DeploymentUtils.castAndCheck;
import static com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.cleanOnException;
import static com.torrotro.deployit.deployment.ChangeSetBuilder.determineChanges;
import static com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType.UPDATE;
import static com.torrotro.deployit.plugin.api.Deprecations.deprecated;
import static com.torrotro.deployit.security.permission.DeployitPermissions.UNDEPLOY;
import static com.torrotro.xlplatform.utils.Implicits.listOfListToJavaListOfList;
import static java.lang.String.format;
import static java.util.stream.Stream.concat;

/**
 * Spring singleton; checkOwnership, checkPermission and hasPermission are inherited from
 * AbstractTaskResource, while permissionChecker handles deployment-wide and environment checks.
 */
@Component
public class DeploymentTaskServiceImpl extends AbstractTaskResource implements DeploymentTaskService {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private DeploymentService deploymentService;
    @Autowired
    private DeployedService deployedService;
    @Autowired
    private RollbackService rollbackService;
    @Autowired
    private DependencyService dependencyService;
    @Autowired
    private TaskExecutionEngine engine;
    @Autowired
    private Validator validator;
    @Autowired
    private WorkDirFactory workDirFactory;
    @Autowired
    private PermissionChecker permissionChecker;
    @Autowired
    private DeploymentObjectGenerator deploymentObjectGenerator;


    // The cache is used for generated previews (that are cached workdirs). We must keep the cache around for as long
    // as needed to generate the steps view, but no longer (to clean up the workdirs). Any function that modifies the
    // Deployment object as input should call the invalidatePreview(deployment) method to ensure that an outdated preview
    // from the cache is never returned as the result.
    private Cache<String, PreviewWithWorkdir<?>> previewCache = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES)
            .removalListener(new PreviewCleaner()).build();

    /**
     * Guava calls this listener whenever an entry leaves previewCache, whether it expired, was
     * invalidated or was replaced. It deletes the removed preview's workdir. Guava only runs
     * expiry during cache operations or cleanUp, which is why most public methods call
     * previewCache.cleanUp() first: that call is where old previews actually get their workdirs
     * deleted.
     */
    private static class PreviewCleaner implements RemovalListener<String, PreviewWithWorkdir<?>> {

        @Override
        public void onRemoval(RemovalNotification<String, PreviewWithWorkdir<?>> notification) {
            // Skips notifications without a value, because then there is no workdir to delete.
            if (notification.getValue() != null) {
                logger.info("Cleaning up Preview [{}] with workDir [{}]", notification.getKey(), notification.getValue().workDir);
                notification.getValue().cleanUp();
            }
        }
    }

    /**
     * Runs on bean shutdown. invalidateAll removes every entry so PreviewCleaner fires for each
     * one, and cleanUp flushes any pending maintenance, so no preview workdir outlives the
     * service.
     */
    @PreDestroy
    private void cleanCache() {
        previewCache.invalidateAll(); // to make sure all caches are cleaned up
        previewCache.cleanUp();
    }

    /**
     * Static so the static nested PreviewCleaner can log through it.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeploymentTaskServiceImpl.class);

    /**
     * Both ids are read and cast first, so a wrong or missing id is rejected before the existence
     * check runs.
     */
    @Override
    public boolean isDeployed(String applicationId, String environmentId) {
        logger.trace("isDeployed {}, {}", applicationId, environmentId);

        checkNotNull(applicationId, "application");
        checkNotNull(environmentId, "environment");

        Application application = castAndCheck(repositoryService.read(applicationId), Application.class);
        Environment environment = castAndCheck(repositoryService.read(environmentId), Environment.class);

        // The deployed application is looked up by an id derived from the environment id and the
        // application id, so the result is whether that CI exists in the repository.
        return repositoryService.exists(IdGenerator.generateId(environment.getId(), application.getId()));
    }

    /**
     * Builds a fresh deployment of a version to an environment. Deploy-initial permission is
     * checked on the environment before anything is generated.
     */
    @Override
    public Deployment prepareInitial(String versionId, String environmentId) {
        previewCache.cleanUp();

        logger.trace("prepareInitial {}, {}", versionId, environmentId);

        checkNotNull(versionId, "version");
        checkNotNull(environmentId, "environment");

        Version version = castAndCheck(repositoryService.read(versionId), Version.class);
        Environment env = castAndCheck(repositoryService.read(environmentId), Environment.class);
        permissionChecker.checkPermission(DeployitPermissions.DEPLOY_INITIAL, env);

        return deploymentObjectGenerator.forInitial(version, env);
    }

    /**
     * The target environment comes from the existing deployed application, not from a parameter.
     * Upgrade permission is therefore checked on the environment the application is already
     * deployed to, before the new version is read.
     */
    @Override
    public Deployment prepareUpdate(String versionId, String deployedApplicationId) {
        previewCache.cleanUp();

        logger.trace("prepareUpgrade {}, {}", versionId, deployedApplicationId);

        checkNotNull(versionId, "version");
        checkNotNull(deployedApplicationId, "deployedApplication");

        DeployedApplication deployedApplication = castAndCheck(repositoryService.read(deployedApplicationId), DeployedApplication.class);
        Environment env = deployedApplication.getEnvironment();
        permissionChecker.checkPermission(DeployitPermissions.DEPLOY_UPGRADE,env);

        Version newVersion = castAndCheck(repositoryService.read(versionId), Version.class);

        return deploymentObjectGenerator.forUpdate(deployedApplication, newVersion, env);
    }


    /**
     * Process the automap feature for a deployment.
     * <p/>
     * Will determine deployeds based on the Deployment's deployedApplication's Applications Version, Environment and
     * Deployables the Version contains.
     * <ul>
     * <li>For each Deployable, find Container(s) of the Deployables type in the Environment</li>
     * <li>For each Container, create a Deployed and add it to the Deployment</li>
     * </ul>
     *
     * @param deployment the deployment to process
     * @return the processed deployment
     */
    @Override
    public Deployment prepareAutoDeployeds(Deployment deployment) {
        previewCache.cleanUp();

        logger.trace("updateDeployeds {}", deployment);

        // preGenerateCheck also drops any cached preview for this deployment, because the
        // deployeds are about to change.
        DeployedApplication deployedApplication = preGenerateCheck(deployment);

        Version version = deployedApplication.getVersion();
        Environment environment = deployedApplication.getEnvironment();

        // Placeholders are scanned before generation. Only deployable/container combinations
        // missing from the deployment's current Deployed set are created, so deployeds the user
        // already mapped are kept. getDeployeds also rejects items that are not Deployed or
        // EmbeddedDeployed.
        deployedService.scanMissingPlaceholders(deployedApplication, environment);
        List<Deployed> additionalDeployeds = deployedService.createDeployedsForNonExistingCombinations(deployedApplication, version, environment, getDeployeds(deployment), new HashMap<>());

        // process dependencies
        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());
        // Each required deployment is processed recursively with the same logic. Each recursive
        // call checks permissions on its own groups and invalidates its own preview, and the
        // outer/inner list structure of the groups is preserved.
        List<List<Deployment>> updatedRequiredDeployments = deployment.getGroupedRequiredDeployments().stream()
                .map(group -> group.stream()
                        .map(this::prepareAutoDeployeds)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
        deployment.setGroupedRequiredDeployments(updatedRequiredDeployments);

        // The parent's new deployeds are added only after all dependencies have been processed.
        deployment.addAll(DeploymentWriter.convertDeployeds(additionalDeployeds));
        return deployment;
    }

    @Override
    public String createTask(Deployment deployment) {
        // Prepares the per-thread workdir that createTask and createUndeploymentTask later fetch
        // through WorkdirHolder.get().
        WorkdirHolder.initWorkdir("task");
        return cleanOnException(workDir -> {
            checkDeploymentInput(deployment);

            // Validation also rewrites the deployment: it sets the validated deployed application,
            // replaces the deployed lists and attaches validation messages. The task is therefore
            // built from the validated state.
            if (!validateDeploymentWithValidator(deployment)) {
                throw new InvalidDeploymentException("The deployment has validation errors.");
            }

            // A preview cached for this id may reflect an older state of the deployment, so it is
            // dropped before the real task is built.
            invalidatePreview(deployment);

            logger.trace("Creating task for {}", deployment);

            warnAboutUsingDeprecatedCI(deployment);

            // previewMode false makes createTask run the repository referential-integrity check
            // and keep the workdir holding the previous deployment.
            final TaskSpecification deploymentTask = createDeploymentTask(deployment, false);
            final String taskId = engine.register(deploymentTask);
            logger.debug("Registered {} task {} for Deployed Application {}", deployment.getDeploymentType(), taskId, deployment.getDeployedApplication().getId());

            // The event carries the id the engine just returned, so listeners can link it to the
            // deployed application.
            EventBusHolder.publish(new TaskCreatedEvent(taskId, deployment.getDeploymentType().toString(), deployment.getDeployedApplication().getId()));

            return taskId;
        });
    }

    /**
     * Ownership is checked before execution. The started event is published only if execute
     * returns without throwing.
     */
    public void startDeploymentTask(String taskId) {
        checkOwnership(taskId);
        engine.execute(taskId);
        EventBusHolder.publish(new TaskStartedEvent(taskId));
    }

    @Override
    public Deployment prepareUndeploy(String deployedApplicationId) {
        previewCache.cleanUp();

        logger.trace("prepareUndeployApplication {}", deployedApplicationId);

        checkNotNull(deployedApplicationId, "deployedApplication");

        DeployedApplication deployedApplication = castAndCheck(repositoryService.read(deployedApplicationId), DeployedApplication.class);
        // Undeploy permission is checked on the environment the application currently lives in.
        checkPermission(UNDEPLOY, deployedApplication.getEnvironment().getId());
        Deployment unDeployment = DeploymentWriter.createDeployment(deployedApplication, Deployment.DeploymentType.UNDEPLOYMENT);
        // Adds groups of dependent applications to undeploy, but only when the server is
        // configured to resolve application dependencies.
        applyUnDeployementGroups(deployedApplication, unDeployment);

        return unDeployment;
    }

    @Override
    public Deployment generateSelectedDeployeds(SelectedDeployment selectedDeployment) {
        previewCache.cleanUp();

        List<String> deployableIds = selectedDeployment.getSelectedDeployableIds();
        // An empty selection is rejected before any repository work.
        checkArgument(deployableIds.size() > 0,
                "Should select at least one deployable to generate a deployed");

        Deployment deployment = selectedDeployment.getDeployment();
        logger.trace("generateSelectedDeployeds {}, {}", deployableIds, deployment);

        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        Version version = deployedApplication.getVersion();
        logger.debug("Generating deployeds from package [{}]", version);

        // The set is seeded with the main version's deployables, then gets those of every required
        // deployment's version. Running preGenerateCheck on each required deployment also drops
        // their cached previews.
        Set<Deployable> allDeployables = deployment.getRequiredDeployments().stream()
                .map(this::preGenerateCheck)
                .map(DeployedApplication::getVersion)
                .flatMap(dependencyVersion -> dependencyVersion.getDeployables().stream())
                .collect(Collectors.toCollection(()-> new HashSet<Deployable>(version.getDeployables())));

        // Guava's uniqueIndex throws IllegalArgumentException if two different deployable objects
        // share an id. The same object reached twice is already merged by the set.
        Map<String, Deployable> deployables = Maps.uniqueIndex(allDeployables, (deployable) -> ((ConfigurationItem) deployable).getId());
        // Each selected id must be in the index. Selecting ids A and B, where B exists only in a
        // dependency's version, still passes, and the result keeps the selection order.
        List<ConfigurationItem> deployableCIs = deployableIds.stream()
                .peek((String f) -> checkArgument(deployables.containsKey(f), "All sources should be from same package or its dependencies."))
                .map(deployables::get)
                .collect(Collectors.toList());

        Environment environment = deployedApplication.getEnvironment();
        deployedService.scanMissingPlaceholders(deployedApplication, environment);
        GeneratedDeployeds selectedDeployeds = deployedService.generateSelectedDeployeds(deployedApplication, deployableCIs, version, environment);
        deployment.addAll(DeploymentWriter.convertDeployeds(selectedDeployeds.getDeployeds()));

        return deployment;
    }

    @Override
    public Deployment generateSingleDeployed(String deployableId, String containerId, Type deployedType, Deployment deployment) {
        // Unlike the other generate paths, the null checks on the ids run after preGenerateCheck,
        // so the cached preview is invalidated even if an id is missing.
        previewCache.cleanUp();

        logger.debug("Creating explicit deployed for [{}] and [{}]", deployableId, containerId);

        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        Version version = deployedApplication.getVersion();
        Environment environment = deployedApplication.getEnvironment();

        checkNotNull(deployableId, "deployable");
        checkNotNull(containerId, "container");

        // Guava's find throws NoSuchElementException when no item matches. An unknown deployable
        // id fails there, before castAndCheck. The search covers the main version first, then the
        // required deployments' versions.
        Deployable deployable = castAndCheck(find(collectDeployables(deployment), item -> item.getId().equals(deployableId)), Deployable.class);
        // The container must be a direct member of the deployed application's environment.
        Container container = castAndCheck(find(environment.getMembers(), item -> item.getId().equals(containerId)), Container.class);
        GeneratedDeployeds selectedDeployed = deployedService.createSelectedDeployed(deployedApplication, deployable, container, deployedType, version, environment);
        deployment.addAll(DeploymentWriter.convertDeployeds(selectedDeployed.getDeployeds()));

        return deployment;
    }

    /**
     * Returns the whole block tree of the plan. The cache entry is dropped first so the tree is
     * always rebuilt from the current deployment. The fresh preview is then cached under the
     * deployment id, so later step lookups can reuse it.
     */
    @Override
    public TaskPreviewBlock taskPreviewBlock(Deployment deployment) {
        WorkdirHolder.initWorkdir("preview");
        return cleanOnException(workDir -> {
            checkDeploymentInput(deployment);
            try {
                // Anything thrown in this try block, including invalid input, is rewrapped as a
                // DeployitException that names the deployment id.
                invalidatePreview(deployment);
                PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, workDir, new TaskPreviewBlockBuilder());
                return preview.getPreview();
            } catch (Exception e) {
                throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
            }
        });
    }

    /**
     * Looks up one step of a previewed block. This overload does not invalidate the cache, so it
     * reuses the preview built by the previous call, as long as that preview was touched within
     * the last five minutes.
     */
    @Override
    public StepState taskPreviewBlock(Deployment deployment, String blockId, int stepNr) {
        WorkdirHolder.initWorkdir("preview");
        return cleanOnException(workDir -> {
            checkDeploymentInput(deployment);
            try {
                PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, workDir, new TaskPreviewBlockBuilder());
                Block topBlock = (Block) preview.getPreview().getBlock();

                // The first element of the block path is dropped before resolving from the top
                // block. A block that does not exist comes back as null, fails the instanceof test
                // below and so reports the composite-block error.
                BlockState child = topBlock.getBlock(BlockPath.apply(blockId).tail()).getOrElse(null);
                if (!(child instanceof StepBlock))
                    throw new DeployitException("Block [%s] is a composite block so it has no steps", blockId);

                List<StepState> steps = ((StepBlock) child).getSteps();
                // stepNr is 1-based: with three steps, values 1 to 3 are accepted and stepNr 1
                // reads index 0.
                checkArgument(stepNr > 0 && stepNr <= steps.size(), "Not a valid step number [%s]", stepNr);
                StepState stepState = steps.get(stepNr - 1);

                // Without the preview-step permission the plain step state is returned. With it,
                // the step is wrapped in a PreviewStepAdapter, which requires the step to be a
                // TaskStep.
                if (!hasPermission(DeployitPermissions.TASK_PREVIEWSTEP)) {
                    return stepState;
                } else {
                    return new PreviewStepAdapter((TaskStep) stepState);
                }
            } catch (Exception e) {
                throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
            }
        });
    }

    @Override
    public String rollback(String taskid) {
        // The rollback specification is built from the stored task and only registered. It is not
        // started here.
        Task task = engine.retrieve(taskid);
        TaskSpecification rollback = rollbackService.rollback(task);
        return engine.register(rollback);
    }

    /**
     * Only the environment is required. A null application or container simply skips that
     * narrowing step.
     */
    @Override
    public Map<String, String> effectiveDictionary(String environment, String application, String container) {
        checkNotNull(environment, "environment");

        Environment readEnv = castAndCheck(repositoryService.read(environment), Environment.class);
        List<Dictionary> dictionaries = readEnv.getDictionaries();
        // Dictionaries keep the environment's order, and filterBy narrows them first by
        // application, then by container.
        Dictionaries dicts = Dictionaries.of(dictionaries);

        if (application != null) {
            Application appCi = castAndCheck(repositoryService.read(application), Application.class);
            dicts = dicts.filterBy(appCi);
        }

        if (container != null) {
            Container containerCi = castAndCheck(repositoryService.read(container), Container.class);
            dicts = dicts.filterBy(containerCi);
        }

        // consolidate merges the remaining dictionaries into a single set of entries, and each
        // value is converted to its public-facing form. The copy into a HashMap is needed because
        // Guava's transformValues returns a lazy view.
        return newHashMap(transformValues(dicts.consolidate().getEntries().getWrapped(), given -> ((StringValue) given).toPublicFacingValue()));
    }

    /**
     * Replaces the grouped required deployments only when the server resolves application
     * dependencies. Otherwise the groups set on the deployment stay untouched.
     */
    private void applyUnDeployementGroups(DeployedApplication deployedApplication, Deployment unDeployment) {
        if (ServerConfiguration.getInstance().isServerResolveApplicationDependencies()) {
            // The dependency service's nested result is converted to Java lists. Each group lists
            // applications that can be removed together.
            List<List<DeployedApplication>> dependenciesToDelete = listOfListToJavaListOfList(dependencyService.findDependencyGroupsToDeleteAndValidate(deployedApplication));

            // Each dependent deployed application becomes its own UNDEPLOYMENT deployment, and the
            // group structure is preserved.
            List<List<Deployment>> unDeploymentGroups = dependenciesToDelete.stream()
                    .map(group -> group.stream()
                            .map(app -> DeploymentWriter.createDeployment(app, Deployment.DeploymentType.UNDEPLOYMENT))
                            .collect(Collectors.toList()))
                    .collect(Collectors.toList());

            unDeployment.setGroupedRequiredDeployments(unDeploymentGroups);
        }
    }


    /**
     * Called by the generate methods just before they modify a deployment, so any cached preview
     * for it is dropped first.
     */
    private DeployedApplication preGenerateCheck(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        invalidatePreview(deployment);

        return deployment.getDeployedApplication();
    }

    /**
     * A null id means nothing can be cached under it, since getTaskPreview refuses to cache
     * without an id. The cleanUp call first flushes expired previews and their workdirs.
     */
    private void invalidatePreview(Deployment deployment) {
        previewCache.cleanUp();
        if (deployment.getId() != null) {
            previewCache.invalidate(deployment.getId());
        }
    }


    /**
     * Returns the main version's deployables followed by those of the required deployments,
     * without removing duplicates. A later find therefore matches the main version's item first.
     */
    private List<Deployable> collectDeployables(Deployment deployment) {
        Stream<Deployable> dependantDeployables = deployment.getRequiredDeployments().stream()
                .flatMap(depl -> ((DeployedApplication) depl.getDeployedApplication()).getVersion().getDeployables().stream());
        return concat(((DeployedApplication) deployment.getDeployedApplication()).getVersion().getDeployables().stream(), dependantDeployables)
                .collect(Collectors.toList());
    }

    /**
     * Executes a number of prerequisites to validate the deployment data.
     *
     * @param deployment deployment to be validated
     * @return {@link Deployment}
     */
    @Override
    public Deployment validate(Deployment deployment) {
        // Throws with the whole deployment, so the caller receives the attached validation
        // messages. On success the same object is returned, with its deployeds replaced by the
        // validated lists.
        previewCache.cleanUp();
        invalidatePreview(deployment);
        if (!validateDeploymentWithValidator(deployment)) {
            throw new InvalidDeploymentException(deployment);
        }

        return deployment;
    }

    private <T extends AbstractDto> PreviewWithWorkdir<T> getTaskPreview(final Deployment deployment, final WorkDir workDir, final PreviewBuilder<T> builder) throws ExecutionException {
        String id = deployment.getId();
        // The deployment id is the cache key, so a deployment without one cannot be previewed.
        checkArgument(id != null, "Old-style client detected, deployment does not have an 'id' set. Please upgrade your client.");

        // Guava runs this loader only on a cache miss for the id, and concurrent requests for the
        // same id wait for one load. A failure inside it reaches the caller wrapped in Guava's
        // execution exceptions.
        Callable<? extends PreviewWithWorkdir<?>> preview = () -> {
            logger.info("Generating {} for deployment [{}]", builder, deployment.getId());

            ConfigurationItem configurationItem = validateDeployedApplication(deployment.getDeployedApplication());
            // A deployed application with its own validation messages stops preview generation
            // entirely. Individual invalid deployeds are only skipped.
            if (!configurationItem.get$validationMessages().isEmpty()) {
                throw new InvalidDeploymentException("The DeployedApplication contained validation errors, not generating a steps view.");
            }

            // This mutates the caller's deployment: deployeds with validation errors are removed
            // before the plan is built in preview mode.
            filterDeployedsWithValidationErrors(deployment);
            final TaskSpecification taskSpecification = createDeploymentTask(deployment, true);
            logger.info("Done generating {} for deployment [{}]", builder, deployment.getId());
            return builder.build(deployment.getId(), workDir, taskSpecification);
        };

        // The cast is unchecked because the cache stores previews of any DTO type. It holds only
        // because every entry is built by TaskPreviewBlockBuilder.
        @SuppressWarnings("unchecked")
        PreviewWithWorkdir<T> possiblyCached = (PreviewWithWorkdir<T>) previewCache.get(id, preview);
        // On a miss the builder stored this request's workDir, so the paths match and it is kept.
        // On a hit the cached preview owns an older workdir, so the one created for this request
        // is deleted.
        if (!possiblyCached.workDir.getPath().equals(workDir.getPath())) {
            workDir.delete(); // the cached preview has its own workdir, so this one is not needed
        }
        return possiblyCached;
    }

    /**
     * Goes over every Deployed and checks if they have any validation errors and if they do, it is removed from the
     * deployment object since it is not needed for the steps view.
     */
    private void filterDeployedsWithValidationErrors(Deployment deployment) {
        // Iterates over a copy so deployeds can be removed from the original list without a
        // ConcurrentModificationException.
        for (ConfigurationItem configurationItem : newArrayList(deployment.getDeployeds())) {
            if (validator.validate(configurationItem).size() > 0) {
                logger.debug("ConfigurationItem [{} ({})] contained validation errors, not taking it into account for steps view.", configurationItem.getId(), configurationItem.getType());
                deployment.getDeployeds().remove(configurationItem);
            }
        }
    }

    /**
     * Checks if the given deployment uses a udm.CompositePackage. If it does, a deprecation warning is logged.
     *
     * @param deployment the deployment to do the check on.
     */
    private void warnAboutUsingDeprecatedCI(Deployment deployment) {
        DeployedApplication da = deployment.getDeployedApplication();
        // Compares for exact type equality with CompositePackage, so only versions of exactly that
        // type trigger the warning.
        if (Type.valueOf(CompositePackage.class).equals(da.getVersion().getType())) {
            deprecated("Deprecation warning: You are deploying a udm.CompositePackage [{}]. Please use application dependencies instead. Refer to the upgrade manual for more information.", da.getVersion().getId());
        }
    }

    private void checkDeploymentInput(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        // Permissions are checked before the duplicate scan, so an unauthorised caller is rejected
        // before the input is examined.
        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());
        checkDeployedDuplicates(deployment);
    }

    /**
     * Rejects the deployment when the same deployed id occurs more than once, including in the required deployments.
     */
    private void checkDeployedDuplicates(Deployment deployment) {
        // Deployeds of the required deployments come first and the main deployment's deployeds are
        // appended. For example, if a dependency and the main deployment both contain id X, the
        // error is raised on the main deployment's X.
        final Iterable<ConfigurationItem> deployeds = from(deployment.getRequiredDeployments())
                .transformAndConcat(required -> required.getDeployeds())
                .append(deployment.getDeployeds());
        Set<String> processed = new HashSet<>();
        for (ConfigurationItem deployed : deployeds) {
            if (!processed.contains(deployed.getId())) {
                processed.add(deployed.getId());
            } else {
                throw new InvalidDeploymentException("You are trying to deploy multiple items with the same id: " + deployed.getId() + " on the same container.");
            }
        }
    }

    /**
     * INITIAL and UPDATE share the delta-based path. Any other type reaching the default branch is
     * rejected.
     */
    private TaskSpecification createDeploymentTask(Deployment deployment, boolean previewMode) {
        switch (deployment.getDeploymentType()) {
            case INITIAL:
            case UPDATE:
                return createTask(deployment, previewMode);
            case UNDEPLOYMENT:
                return createUndeploymentTask(deployment, previewMode);

            default:
                throw new IllegalArgumentException("Unknown deployment type: " + deployment.getDeploymentType());
        }
    }

    /**
     * Creates a task specification for the provided deployment.
     *
     * @param deployment  The deployment to create a task specification for.
     * @param previewMode Whether or not this is in preview mode. When disabled the referential integrity of the
     *                    changes is checked as well.
     * @return The generated task specification.
     */
    private TaskSpecification createTask(Deployment deployment, boolean previewMode) {
        // A separate workdir is created for reading the currently deployed applications, apart
        // from the thread's main workdir.
        WorkDir workDirForExistingDeployment = workDirFactory.newWorkDir("previous");
        logger.trace("Got workdir [{}] for reading existing deployment", workDirForExistingDeployment);

        try {
            MultiDeltaSpecification deltaSpecification =
                    createDeltaSpecification(deployment, readExistingDeployedApplication(deployment, workDirForExistingDeployment));
            // The referential-integrity check runs only for real tasks, so a preview can be built
            // for changes the repository would reject.
            if (!previewMode) {
                repositoryService.checkReferentialIntegrity(determineChanges(deltaSpecification));
            }
            // Both the thread's workdir and the workdir holding the previous state are handed to
            // the task specification.
            return deploymentService.getTaskFullSpecification(deltaSpecification, WorkdirHolder.get(), workDirForExistingDeployment);
        } catch (RuntimeException e) {
            // On failure both workdirs are deleted, since no task will own them, and the original
            // exception is rethrown.
            workDirForExistingDeployment.delete();
            WorkdirHolder.get().delete();
            throw e;
        } finally {
            // In preview mode the previous-state workdir is deleted once the specification exists.
            // Only the cached preview's own workdir is kept.
            if (previewMode) {
                workDirForExistingDeployment.delete();
            }
        }
    }

    /**
     * The existing map is empty unless the main deployment or one of its required deployments is
     * an UPDATE.
     */
    private MultiDeltaSpecification createDeltaSpecification(Deployment deployment, Map<String, DeployedApplication> existingDeployedApplications) {
        switch (deployment.getDeploymentType()) {
            case INITIAL:
                return deploymentService.prepareInitialSpecification(deployment, existingDeployedApplications);

            case UPDATE:
                return deploymentService.prepareUpgradeSpecification(deployment, existingDeployedApplications);

            default: //should never happen, there is a switch on type before
                throw new IllegalArgumentException("Deployment " + deployment.getId() + " has invalid type " + deployment.getDeploymentType());
        }
    }

    private Map<String, DeployedApplication> readExistingDeployedApplication(Deployment deployment, WorkDir workDir) {
        // Only the main and required deployments of type UPDATE are kept, and each one's current
        // deployed application is read into the given workdir. For example, a main UPDATE with one
        // INITIAL dependency yields a map with one entry.
        Iterable<DeployedApplication> existingApplications = transform(
                filter(concat(Collections.singleton(deployment), deployment.getRequiredDeployments()), required -> required.isOfType(UPDATE)),
                required -> (DeployedApplication) repositoryService.read(required.getDeployedApplication().getId(), workDir));

        // The lazy transform runs its repository reads here, while uniqueIndex iterates.
        // uniqueIndex throws if two entries share an id.
        return Maps.uniqueIndex(existingApplications, BaseConfigurationItem::getId);
    }

    private TaskSpecification createUndeploymentTask(Deployment deployment, boolean previewMode) {
        DeployedApplication deployedApplication = deployment.getDeployedApplication();
        // Before doing something Deployment do the permission check
        checkPermission(UNDEPLOY, deployedApplication.getEnvironment().getId());

        // Dependency groups are filled in only when the application asks to undeploy its
        // dependencies and the caller did not already supply groups. Even then, the server setting
        // is checked inside applyUnDeployementGroups.
        if (deployedApplication.isUndeployDependencies() && deployment.getGroupedRequiredDeployments().isEmpty()) {
            applyUnDeployementGroups(deployedApplication, deployment);
        }

        MultiDeltaSpecification deltaSpecification = deploymentService.prepareUndeploymentWithDependencies(deployment);
        if (!previewMode) {
            // For real tasks the undeployment specification is prepared a second time, only to
            // feed the integrity check. The spec computed above is the one used for the task.
            repositoryService.checkReferentialIntegrity(determineChanges(deploymentService.prepareUndeploymentWithDependencies(deployment)));
        }
        // Undeployment uses only the thread's workdir, because no previous-state workdir is read
        // on this path.
        return deploymentService.getTaskFullSpecification(deltaSpecification, WorkdirHolder.get());
    }

    private static Set<Deployed> getDeployeds(Deployment deployment) {
        FluentIterable<ConfigurationItem> deployeds = from(deployment.getDeployeds());
        // Any item that is neither Deployed nor EmbeddedDeployed fails the whole call with an
        // argument error.
        checkArgument(deployeds.allMatch(Predicates.or(Predicates.instanceOf(Deployed.class), Predicates.instanceOf(EmbeddedDeployed.class))),
                "The Deployment can only contain Deployed or EmbeddedDeployed configuration items");
        // Only Deployed instances are kept. Pure EmbeddedDeployed items pass the check but are
        // left out of the set.
        return Sets.newHashSet(deployeds.filter(Deployed.class));
    }

    private boolean validateDeploymentWithValidator(final Deployment deployment) {
        // The validated application is written back so the messages attached to it go out with the
        // deployment.
        final ConfigurationItem deployedApplication = validateDeployedApplication(deployment.getDeployedApplication());
        deployment.setDeployedApplication(deployedApplication);
        boolean deployedApplicationValid = deployedApplication.get$validationMessages().isEmpty();

        boolean deployedsValid = true;
        try {
            // The main and required deployeds are validated together in one call, so checks can
            // span dependencies.
            final List<ConfigurationItem> cis = newArrayList(deployment.getDeployeds());
            for (Deployment d : deployment.getRequiredDeployments()) {
                cis.addAll(d.getDeployeds());
            }
            validator.validateCis(cis);
        } catch (ValidationsFailedException e) {
            // the requiredDeployments should still be validated, so we don't finish validation here.
            deployedsValid = false;
        }
        // The update call sits on the left of && so it runs for every deployment even after an
        // earlier failure. Reversing the operands would skip it once deployedsValid became false.
        deployedsValid = updateWithValidatedDeployeds(deployment) && deployedsValid;
        for (Deployment depl : deployment.getRequiredDeployments()) {
            deployedsValid = updateWithValidatedDeployeds(depl) && deployedsValid;
        }

        return deployedsValid && deployedApplicationValid;
    }

    /**
     * Replaces the deployment's list with the validated one: the same items in the same order,
     * some now carrying messages.
     */
    private boolean updateWithValidatedDeployeds(final Deployment deployment) {
        List<ConfigurationItem> validatedDeployeds = newArrayList();
        boolean deployedsValid = validateDeployeds(deployment.getDeployeds(), validatedDeployeds);
        deployment.setDeployeds(validatedDeployeds);
        return deployedsValid;
    }


    /**
     * Every item is kept. Only the second and later occurrences of an id get a message. For
     * example, ids [a, b, a] mark the third item, return false and still produce three validated
     * entries.
     */
    private boolean validateDeployeds(final List<ConfigurationItem> deployeds, final List<ConfigurationItem> validated) {
        boolean deployedsValid = true;
        final Set<String> ids = Sets.newHashSet();
        for (ConfigurationItem configurationItem : deployeds) {
            if (!ids.add(configurationItem.getId())) {
                final ValidationMessage msg = new ValidationMessage(configurationItem.getId(), "name",
                        format("The deployed [%s] must have a unique name within the container [%s]",
                                configurationItem, ((EmbeddedDeployedContainer) configurationItem).getContainer()));
                configurationItem.get$validationMessages().add(msg);
                deployedsValid = false;
                validated.add(configurationItem);
            } else {
                validated.add(configurationItem);
            }
        }
        return deployedsValid;
    }

    /**
     * Validates the deployed application instance.
     */
    private ConfigurationItem validateDeployedApplication(final ConfigurationItem deployedApplicationEntity) {
        // Validation messages on the deployeds property are dropped, because deployeds are
        // validated separately by validateDeploymentWithValidator. The others are attached to the
        // CI itself.
        final List<ValidationMessage> messages = validator.validate(deployedApplicationEntity, Collections.emptyList());
        final Iterable<ValidationMessage> filteredMessages = filter(messages, message -> !"deployeds".equals(message.getPropertyName()));
        if (size(filteredMessages) > 0) {
            deployedApplicationEntity.get$validationMessages().addAll(newArrayList(filteredMessages));
        }
        return deployedApplicationEntity;
    }

    /**
     * Builds the value stored in previewCache from a task specification. Implementations' toString
     * is used in the generation log lines.
     */
    private interface PreviewBuilder<T extends AbstractDto> {
        PreviewWithWorkdir<T> build(String deploymentId, WorkDir workDir, TaskSpecification taskSpecification);
    }

    /**
     * Wraps the specification's root block with the deployment id and keeps the given workdir,
     * which becomes the cached preview's workdir.
     */
    private static final class TaskPreviewBlockBuilder implements PreviewBuilder<TaskPreviewBlock> {
        @Override
        public PreviewWithWorkdir<TaskPreviewBlock> build(String deploymentId, WorkDir workDir, TaskSpecification taskSpecification) {
            TaskPreviewBlock preview = new TaskPreviewBlock(deploymentId, taskSpecification.getBlock());
            return new PreviewWithWorkdir<>(preview, workDir);
        }

        @Override
        public String toString() {
            return "task preview block";
        }
    }

    /**
     * Pairs a preview with the workdir its steps refer to. The workdir is deleted by cleanUp when
     * PreviewCleaner removes the entry, or by finalize when the object is collected, whichever
     * happens first.
     */
    private static class PreviewWithWorkdir<T extends AbstractDto> {
        private T preview;
        private WorkDir workDir;

        private PreviewWithWorkdir(T preview, WorkDir workDir) {
            this.preview = preview;
            this.workDir = workDir;
        }

        /**
         * Called by PreviewCleaner when the entry leaves the cache.
         */
        void cleanUp() {
            workDir.delete();
        }

        public T getPreview() {
            return this.preview;
        }

        /**
         * A second path to workdir deletion for a preview that is garbage-collected without having
         * passed through the removal listener.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            workDir.delete();
        }
    }
}
