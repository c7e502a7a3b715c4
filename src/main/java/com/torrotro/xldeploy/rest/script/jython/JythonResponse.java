/*
 * Collects the entity, status code and headers that Jython code sets, with getters and setters for
 * reading them back.
 */
package com.torrotro.xldeploy.rest.script.jython;

import com.google.common.collect.Maps;

import java.util.Map;

public class JythonResponse {
	public Object entity = null;
	/**
	 * Null until it is set, so readers must handle a missing status.
	 */
	public Integer statusCode = null;
	public Map<String,String> headers = Maps.newHashMap();
	
	public Object getEntity() {
		return entity;
	}
	public Integer getStatusCode() {
		return statusCode;
	}
	public Map<String, String> getHeaders() {
		return headers;
	}
	public void setEntity(Object entity) {
		this.entity = entity;
	}
	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	
}
