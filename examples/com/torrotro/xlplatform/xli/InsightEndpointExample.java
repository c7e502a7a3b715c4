/*
 * Starts a loopback-only HTTP server that serves XLInsightEndpoint through RESTEasy. start works
 * in a fixed order. It sets up password encryption and builds a Spring context around the given
 * settings. The endpoint bean from that context becomes the single resource of a RESTEasy
 * deployment, and Jetty sends every path to that deployment. main uses the default Typesafe config
 * and the port in the first argument, else 8080, and blocks until the server stops.
 */
package com.torrotro.xlplatform.xli;

import com.torrotro.xlplatform.test.RandomPasswordEncrypterProvider;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Plays the release-management host's part for the insight endpoint: PasswordEncrypter initialised, the
 * plug-in's Spring beans built from the settings, and Jetty with RESTEasy serving XLInsightEndpoint.
 */
public class InsightEndpointExample {

    public static Server start(Config settings, int port) throws Exception {
        new RandomPasswordEncrypterProvider().randomPassword();

        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        spring.registerBean(XlrConfig.class, () -> new XlrConfig(settings));
        spring.registerBean(PermissionChecker.class);
        spring.scan("com.torrotro.xlplatform.xli");
        // Refresh must follow every registration and the scan, because getBean below needs a
        // refreshed context.
        spring.refresh();

        ResteasyDeployment deployment = new ResteasyDeployment();
        deployment.getResources().add(spring.getBean(XLInsightEndpoint.class));
        deployment.start();

        ServletContextHandler context = new ServletContextHandler();
        // HttpServletDispatcher picks up the deployment from this servlet-context attribute.
        context.setAttribute(ResteasyDeployment.class.getName(), deployment);
        context.addServlet(HttpServletDispatcher.class, "/*");
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument throws NumberFormatException before start is called.
        start(ConfigFactory.load(), args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
    }
}
