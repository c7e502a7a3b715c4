/*
 * Servlet filter that answers each request with HTTP 402 while the license service reports expiry,
 * and otherwise passes it down the chain. init must run first: it takes the LicenseService bean
 * from the Spring web application context held on the servlet context and checks that both are
 * non-null. doFilter then asks that service on every request.
 */
package com.torrotro.license.filter;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.license.service.LicenseService;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class LicenseCheckFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(LicenseCheckFilter.class);

    /**
     * Set only in init; if init has not run, doFilter fails with a NullPointerException.
     */
    protected LicenseService licenseService;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        log.trace("Added LicenseCheckFilter to the mix.");

        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(filterConfig.getServletContext());
        Checks.checkNotNull(ctx, "LicenseCheckFilter: Could not find web application context");

        licenseService = ctx.getBean(LicenseService.class);
        Checks.checkNotNull(licenseService, "LicenseCheckFilter: Could not find license check service");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Expiry is asked anew for each request. An expired license with a non-HTTP response falls
        // through to the chain, because sendError exists only on HttpServletResponse.
        if (licenseService.isLicenseExpired() && response instanceof HttpServletResponse hsr) {
            // The chain is not called here, so no later filter or servlet sees the request.
            hsr.sendError(HttpServletResponse.SC_PAYMENT_REQUIRED, "License expired");
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        // nothing to do
    }
}
