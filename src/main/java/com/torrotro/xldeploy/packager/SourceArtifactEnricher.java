package com.torrotro.xldeploy.packager;

/**
 * Enriches source artifacts; the repository resource takes it but calls nothing on it.
 */
public class SourceArtifactEnricher {
}
