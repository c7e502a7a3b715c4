/**
 * Gives each type in this package the name prefix udm, as in udm.FolderArtifact.
 */
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.Prefix;
