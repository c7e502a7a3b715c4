// Stand-in for CRaSH's JCR plugin base class (its JCR module is served only for CRaSH 1.2, whose
// commands and plugins don't link against the 1.3 shell used here).
package org.crsh.jcr;

import java.util.Map;

import javax.jcr.Repository;

import org.crsh.plugin.CRaSHPlugin;

/**
 * A CRaSH plugin that hands out a JCR repository.
 */
public abstract class JCRPlugin<T extends JCRPlugin<T>> extends CRaSHPlugin<T> {

    public abstract Repository getRepository(Map<String, String> properties) throws Exception;

    public abstract String getName();

    public abstract String getDisplayName();

    public abstract String getUsage();
}
