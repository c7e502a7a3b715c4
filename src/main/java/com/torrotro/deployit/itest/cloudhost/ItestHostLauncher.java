package com.torrotro.deployit.itest.cloudhost;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.torrotro.overcast.host.CloudHost;
import com.torrotro.overcast.host.CloudHostFactory;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ItestHostLauncher {

    private static Logger LOG = LoggerFactory.getLogger(ItestHostLauncher.class);
    public static final String MDC_KEY = "ProvisionedVm";

    protected final ListeningExecutorService vmExecutor;

    // futures of launched hosts, keyed by host name
    protected final Map<String, ListenableFuture<CloudHost>> hostRegistry = Maps.newHashMap();

    // futures of the hosts' setups before any transformer, keyed by host name: what shutdown tears down
    protected final Map<String, ListenableFuture<CloudHost>> setupRegistry = Maps.newHashMap();

    protected List<CloudHostFutureTransformer> transformers = Lists.newArrayList();

    private static ItestHostLauncher singleton = null;

    /**
     * Lazily creates one shared launcher. It is synchronized so concurrent callers cannot build
     * two instances and register two shutdown hooks.
     */
    public synchronized static ItestHostLauncher getInstance() {
        if (singleton != null) {
            return singleton;
        }
        singleton = new ItestHostLauncher();
        return singleton;
    }

    /**
     * Registers a JVM shutdown hook, so hosts launched here are torn down on exit even without an
     * explicit shutdown call.
     */
    protected ItestHostLauncher() {
        // may not be the right number.  Maybe should restrict number of VMs?
        vmExecutor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        addVirtualMachineShutdownHook();
    }

    /**
     * Only affects hosts launched afterwards; futures already registered keep their chain.
     */
    public void addTransformer(CloudHostFutureTransformer transformer) {
        this.transformers.add(transformer);
    }

    /**
     * One future per host name: a repeated launch returns the registered future, so setup runs
     * once per name.
     */
    public synchronized ListenableFuture<CloudHost> launch(final String host) {
        if (hostRegistry.containsKey(host)) {
            // should we return existing future or throw duplicate exception?
            LOG.debug("Returning existing cloudhost for {}", host);

            return hostRegistry.get(host);
        }
        LOG.debug("launcher: submit future {}", host);
        ListenableFuture<CloudHost> future = vmExecutor.submit(() -> {
            try {
                // Pool threads are reused, so the key is removed in finally to keep it off later
                // tasks' log lines.
                MDC.put(MDC_KEY, host);
                LOG.info("itest host '{}' starting", host);
                CloudHost cloudHost = CloudHostFactory.getCloudHost(host);
                LOG.debug("itest host '{}' setup", host);
                cloudHost.setup();
                LOG.info("itest host '{}' started", host);
                return cloudHost;
            } finally {
                MDC.remove(MDC_KEY);

            }
        });

        setupRegistry.put(host, future);
        LOG.debug("launcher: adding transformers {}", host);
        // add other transformers
        for (CloudHostFutureTransformer t : transformers) {
            // Transformers run on the pool in insertion order, each after the previous stage
            // completes. An exception in any stage fails the registered future, not the setup's.
            future = Futures.transform(future, t.transform(future), vmExecutor);
        }
        LOG.debug("launcher: registering {}", host);
        hostRegistry.put(host, future);
        return future;
    }

    /**
     * retrieve future for host or exception if not registered
     * @param host
     * @return
     */
    public synchronized ListenableFuture<CloudHost> getCloudHostFuture(String host) {
        LOG.debug("Looking up future for host {}", host);
        if (!hostRegistry.containsKey(host)) {
            throw new NoSuchElementException(String.format("No such host '%s' launch it first", host));
        }
        return hostRegistry.get(host);
    }

    /**
     * Shutdown executor and tear down all launched VM's.
     *
     */
    public synchronized void shutdown() {
        LOG.info("Shutting down ItestHostLauncher");
        // Stops new submissions but lets running setups and transformers finish, so the gets below
        // can still complete.
        this.vmExecutor.shutdown();
        shutdownHosts();
    }

    public void addVirtualMachineShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                LOG.debug("Shutdown hook: shutting down virtual machines");
                shutdown();
                LOG.debug("Shutdown hook: completed.");
            }
        });
    }

    private void shutdownHosts() {
        // Blocks on each setup in turn, so a host is torn down whatever its transformers did. A
        // setup that ended with an exception is logged and skipped, so that host gets no teardown
        // here. Torn down hosts leave the registries, so a second shutdown does not repeat it.
        for (ListenableFuture<CloudHost> h : setupRegistry.values()) {
            try {
                CloudHost ch = h.get();
                LOG.debug("Shutting down itest host '{}'", ch.getHostName());
                ch.teardown();
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOG.warn("Itest host not torn down", e);
            }
        }
        setupRegistry.clear();
        hostRegistry.clear();
    }

}
