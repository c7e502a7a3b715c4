package com.torrotro.deployit.engine.api.dto;

/**
 * Which page of a listing to answer; the security services take it and answer all pages.
 */
public class Paging {
}
