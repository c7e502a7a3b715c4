/*
 * Carries a request entity and its query parameters, as a Python dictionary, into Jython code.
 */
package com.torrotro.xldeploy.rest.script.jython;

import org.python.core.PyDictionary;

public class JythonRequest {
	public JythonRequest (Object entity,PyDictionary query) {
		this.entity = entity;
		this.query = query;
	}
	public Object entity = null;
	public PyDictionary query = new PyDictionary();	
}
