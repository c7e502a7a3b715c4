/*
 * With a freshly built LicenseService, the filter treats the license as expired. An HTTP response
 * gets sendError 402 and the chain is not called. A response that is not HTTP goes straight down
 * the chain. Calls are observed through dynamic proxies that log each method invoked.
 */
package com.torrotro.license.filter;

import com.torrotro.license.service.LicenseService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LicenseCheckFilterTest {

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : " " + java.util.Arrays.toString(args)));
            return null;
        });
    }

    @Test
    public void answersHttp402AndPassesAResponseThatIsNotHttpDownTheChain() throws Exception {
        LicenseCheckFilter filter = new LicenseCheckFilter();
        // The service is assigned straight to the field, with no injection container involved.
        filter.licenseService = new LicenseService();
        List<String> calls = new ArrayList<>();
        // The request logs into a list that is thrown away, so only response and chain calls are
        // compared.
        ServletRequest request = recorder(ServletRequest.class, new ArrayList<>());

        filter.doFilter(request, recorder(HttpServletResponse.class, calls), (req, res) -> calls.add("chain"));
        assertEquals(List.of("sendError [402, License expired]"), calls);

        calls.clear();
        filter.doFilter(request, recorder(ServletResponse.class, calls), (req, res) -> calls.add("chain"));
        assertEquals(List.of("chain"), calls);
    }
}
