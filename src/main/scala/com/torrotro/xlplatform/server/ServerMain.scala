/*
 * Boots the process in a fixed order: the actor system, the password-encryption key, then the
 * repository, the Spring context and Jetty. Outside hot standby the serving step runs at once; in
 * hot standby it is handed to XlCluster.start as a callback. Each start is wrapped in orExit,
 * which logs the error and exits with status 1. Shutdown hooks make the node leave the cluster and
 * stop Jetty, Spring and Jackrabbit.
 */
package com.torrotro.xlplatform.server

import java.io.{File, FileInputStream, FileOutputStream}
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.EnumSet
import javax.crypto.{KeyGenerator, SecretKey}
import javax.servlet.DispatcherType

import akka.actor.ActorSystem
import akka.cluster.Cluster
import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.core.ordering.ConfigurationItemIdComparator
import com.torrotro.deployit.core.rest.api.{DeployitRepositoryResource, RepositoryResource}
import com.torrotro.deployit.engine.api.{RoleService => ApiRoleService}
import com.torrotro.deployit.jcr.jackrabbit.{JackrabbitRepositoryConfigurationFactoryBean, JackrabbitRepositoryInitializer}
import com.torrotro.deployit.jcr.{JackrabbitRepositoryFactoryBean, JcrTemplate, JcrTemplateHolder}
import com.torrotro.deployit.repository.{JcrHistoryService, JcrRepositoryService, WorkDirFactory}
import com.torrotro.deployit.security._
import com.torrotro.deployit.service.validation.Validator
import com.torrotro.deployit.util.{PasswordEncrypter, PasswordUtil}
import com.torrotro.license.filter.LicenseCheckFilter
import com.torrotro.license.service.LicenseService
import com.torrotro.xldeploy.packager.SourceArtifactEnricher
import com.torrotro.xldeploy.rest.SpringContextHolder
import com.torrotro.xlplatform.hotstandby.{ClusterConfig, ClusterMode, XlCluster}
import com.torrotro.xlplatform.repository.XlRepositoryConfig
import com.torrotro.xlplatform.rest.script.ui.UiMenuExtension
import com.torrotro.xlplatform.upgrade.RepositoryVersionService
import com.typesafe.config.{Config, ConfigFactory}
import grizzled.slf4j.Logging
import org.apache.jackrabbit.api.JackrabbitRepository
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher
import org.jboss.resteasy.spi.ResteasyDeployment
import org.springframework.context.annotation.AnnotationConfigUtils
import org.springframework.web.context.WebApplicationContext
import org.springframework.web.context.support.GenericWebApplicationContext

/**
 * Starts the server: the actor system with the UI menus, the password key, then (in hot standby once this node
 * is active) the repository, the Spring context and Jetty with RESTEasy behind the licence filter.
 */
object ServerMain extends Logging {

  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    // Only the HotStandby mode changes the akka settings and the start path below; any other mode
    // serves at once.
    val clusterConfig = ClusterConfig(config.getConfig("xl.cluster"))
    val hotStandby = clusterConfig.mode == ClusterMode.HotStandby
    val system = ActorSystem(clusterConfig.name, akkaConfig(config, clusterConfig, hotStandby))
    // Touching the extension builds it here, so a missing, unparseable or duplicate-id menu file
    // fails startup before any repository work; UiMenuExtensionTest shows that such a failure also
    // terminates the actor system.
    info(s"UI menus loaded: ${UiMenuExtension(system).menus.size}")
    val repositoryConfig = new XlRepositoryConfig(config.getConfig("xl.repository"))
    // The keystore goes under xl.repository.repositoryHome and is guarded by the password
    // configured under PasswordUtil's keystore key; this runs before serve, which registers
    // PasswordEncrypter.getInstance() as a bean.
    initPasswordEncrypter(new File(config.getString("xl.repository.repositoryHome")), config.getString(PasswordUtil.KEY_REPOSITORY_KEYSTORE_PASSWORD))
    if (hotStandby) {
      // A failure while joining ends the process; the callback goes through serveOrExit, so a
      // failure when serving later starts exits as well.
      orExit("The cluster could not be joined") {
        new XlCluster(clusterConfig).get(system).start(() => serveOrExit(config, repositoryConfig))
      }
      // On JVM shutdown the node leaves the cluster, which XlClusterTest shows lets a standby take
      // over, and waits for the cluster to terminate, giving up at the deadline even if leaving is
      // unfinished.
      sys.addShutdownHook {
        val cluster = Cluster(system)
        cluster.leave(cluster.selfAddress)
        // The deadline is 10000 ms from now, so with 100 ms sleeps there are at most about 100
        // polls.
        val end = System.currentTimeMillis + 10000
        while (!cluster.isTerminated && System.currentTimeMillis < end) Thread.sleep(100)
      }
    } else {
      serveOrExit(config, repositoryConfig)
    }
  }

  private def serveOrExit(config: Config, repositoryConfig: XlRepositoryConfig): Unit =
    // Both start paths, direct and the cluster callback, go through here, so a failed serve always
    // ends the process.
    orExit("The server could not start")(serve(config, repositoryConfig))

  /**
   * A start that fails ends the process, so that the actor system does not keep it (and, in hot standby, its
   * active place in the cluster) alive.
   */
  private def orExit(failure: String)(start: => Any): Unit =
    // start is by-name, so it is first evaluated inside this try; only Exception subclasses are
    // caught, and other Throwables propagate.
    try start catch {
      case e: Exception =>
        error(failure, e)
        // System.exit runs any shutdown hooks registered by then.
        sys.exit(1)
    }

  /**
   * The actor system's settings: xl.server's, and in hot standby this node's cluster address.
   */
  def akkaConfig(config: Config, clusterConfig: ClusterConfig, hotStandby: Boolean): Config = {
    // xl.server's keys take precedence and the root config stays as fallback, so an akka block
    // under xl.server overrides a top-level one.
    val server = config.getConfig("xl.server").withFallback(config)
    // Outside hot standby the merged config is used as is; otherwise the cluster provider and this
    // node's hostname and cluster port override it, and port 0, as the tests use, makes remoting
    // choose a free port.
    if (!hotStandby) server
    else ConfigFactory.parseString(
      s"""akka.actor.provider = "akka.cluster.ClusterActorRefProvider"
         |akka.remote.netty.tcp { hostname = "${clusterConfig.node.node.hostname}", port = ${clusterConfig.node.node.clusterPort} }
         |""".stripMargin).withFallback(server)
  }

  /**
   * The key lives in a keystore under the repository's home, made on the first start.
   */
  def initPasswordEncrypter(home: File, password: String): Unit = {
    // The file name and entry alias are fixed, so the same home yields the same key on every
    // start; without the file a new key is made.
    val file = new File(home, "repository-keystore.jceks")
    // The same password protects the store and the key entry, and it is used again to read the key
    // back.
    val protection = new KeyStore.PasswordProtection(password.toCharArray)
    val keyStore = KeyStore.getInstance("JCEKS")
    // A wrong password makes KeyStore.load throw; since this runs outside orExit, the exception
    // propagates out of main.
    if (file.exists) {
      val in = new FileInputStream(file)
      try keyStore.load(in, password.toCharArray) finally in.close()
    } else {
      // Loading from null creates an empty keystore, which a KeyStore needs before entries can be
      // set.
      keyStore.load(null, password.toCharArray)
      val generator = KeyGenerator.getInstance("AES")
      generator.init(128)
      keyStore.setEntry("password-encryption-key", new KeyStore.SecretKeyEntry(generator.generateKey()), protection)
      // mkdirs lets the first start succeed before the repository home exists.
      home.mkdirs()
      val out = new FileOutputStream(file)
      try keyStore.store(out, password.toCharArray) finally out.close()
    }
    // Both branches end here, so a new and an existing keystore alike supply the key through
    // getKey.
    PasswordEncrypter.init(keyStore.getKey("password-encryption-key", password.toCharArray).asInstanceOf[SecretKey])
  }

  def serve(config: Config, repositoryConfig: XlRepositoryConfig): Server = {
    LocalBooter.boot()
    // The Jackrabbit repository is built outside Spring from repositoryConfig and handed in as a
    // ready singleton.
    val repository = new JackrabbitRepositoryFactoryBean(
      new JackrabbitRepositoryConfigurationFactoryBean(repositoryConfig, false).getObject,
      new JackrabbitRepositoryInitializer(repositoryConfig)).getObject

    val spring = new GenericWebApplicationContext()
    // Without these processors a plain GenericWebApplicationContext would ignore @Autowired and
    // related annotations on the classes registered below.
    AnnotationConfigUtils.registerAnnotationConfigProcessors(spring)
    val beans = spring.getBeanFactory
    // These ready objects are what the annotated classes get wired with: the repository, its
    // credentials, the encrypter set up before serve, a work-dir factory under java.io.tmpdir and
    // an empty list of convertible types.
    beans.registerSingleton("repository", repository)
    beans.registerSingleton("credentials", repositoryConfig.credentials())
    beans.registerSingleton("passwordEncrypter", PasswordEncrypter.getInstance())
    beans.registerSingleton("workDirFactory", new WorkDirFactory(new File(System.getProperty("java.io.tmpdir"))))
    beans.registerSingleton("allowedConvertibleTypes", new java.util.ArrayList[com.torrotro.deployit.plugin.api.reflect.Type]())
    // Each class is registered by type and instantiated on refresh, with its dependencies injected
    // from the singletons above and from each other.
    Seq(classOf[JcrTemplate], classOf[JcrTemplateHolder], classOf[SpringContextHolder], classOf[LicenseService],
      classOf[JcrRepositoryService], classOf[JcrHistoryService], classOf[RepositoryVersionService],
      classOf[JcrRoleService], classOf[JcrPermissionChecker], classOf[JcrPermissionEditor], classOf[JcrPermissionLister],
      classOf[PermissionEnforcer], classOf[SecurityServiceLocator], classOf[Validator], classOf[ApiRoleService],
      classOf[SourceArtifactEnricher], classOf[ConfigurationItemIdComparator],
      classOf[DeployitRepositoryResource]).foreach(c => spring.registerBean(c))
    // refresh creates the beans; any failure here propagates to orExit.
    spring.refresh()

    val deployment = new ResteasyDeployment()
    deployment.getProviders.add(new RepositoryResource.DateTimeParamConverterProvider)
    // RESTEasy is given the Spring-built resource instance rather than its class, so requests
    // reach the bean with its dependencies injected.
    deployment.getResources.add(spring.getBean(classOf[DeployitRepositoryResource]))
    deployment.start()

    val context = new ServletContextHandler()
    // The deployment and the Spring context are published as servlet context attributes, where the
    // dispatcher and Spring-aware filters look them up.
    context.setAttribute(classOf[ResteasyDeployment].getName, deployment)
    context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring)
    // Filters run before the servlet, so the licence filter sees every request before RESTEasy
    // does.
    context.addFilter(classOf[LicenseCheckFilter], "/*", EnumSet.of(DispatcherType.REQUEST))
    context.addServlet(classOf[HttpServletDispatcher], "/*")
    val server = new Server(new InetSocketAddress(config.getString("xl.server.http.host"), config.getInt("xl.server.http.port")))
    server.setHandler(context)
    server.start()
    // Jetty stops first, so no request reaches Spring or the repository after they close.
    sys.addShutdownHook {
      server.stop()
      spring.close()
      repository.asInstanceOf[JackrabbitRepository].shutdown()
    }
    info(s"Serving on ${server.getURI}")
    // Returned for callers that want the running server; serveOrExit discards it.
    server
  }
}
