package com.torrotro.deployit.engine.api.dto;

/**
 * How to order a listing; the security services take it and keep their own order.
 */
public class Ordering {
}
