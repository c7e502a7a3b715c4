package com.torrotro.xlplatform.coc.dto;

/**
 * The source-control origin of a change, passed along with the CIs it created or updated.
 */
public class SCMTraceabilityData {
}
