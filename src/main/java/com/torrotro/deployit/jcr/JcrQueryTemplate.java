package com.torrotro.deployit.jcr;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General class for executing JCR queries.
 */
public class JcrQueryTemplate {

    private static final Logger logger = LoggerFactory.getLogger( JcrQueryTemplate.class );

    private final String queryString;
    /**
     * A LinkedHashMap binds parameters in the order they were first set. Setting the same key
     * again overwrites the earlier value.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    /**
     * Paging stays off while resultsPerPage is 0, which is the default. In that case page is
     * ignored.
     */
    private long page = 0;
    private long resultsPerPage = 0;
    /**
     * Integer.MAX_VALUE means no depth limit. This class only stores the value, and callers read
     * it through getDepth().
     */
    private int depth = Integer.MAX_VALUE;

    /**
     * Constructor.
     * @param queryString the JCR query to run
     */
    public JcrQueryTemplate( String queryString ) {
        this.queryString = queryString;
    }

    /**
     * Constructor.
     * @param queryString the JCR query to run
     * @param parameters the parameters to pass to the query
     */
    public JcrQueryTemplate( String queryString, Map<String, Object> parameters ) {
        this.queryString = queryString;
        // A null or empty map leaves the parameters empty. Entries are copied, so later changes to
        // the given map are not seen.
        if (parameters != null && !parameters.isEmpty()) {
            this.parameters.putAll(parameters);
        }
    }

    /**
     * Add a parameter to the query.
     * @param key the parameter key
     * @param value the object value of the parameter
     * @return a reference to this {@link JcrQueryTemplate} object
     */
    public JcrQueryTemplate setParameter( String key, Object value ) {
        parameters.put( key, value );
        return this;
    }

    /**
     * Set the page to retrieve with this query.
     * @param page the page number (zero based)
     * @return a reference to this {@link JcrQueryTemplate} object
     */
    public JcrQueryTemplate setPage( long page ) {
        this.page = page;
        return this;
    }

    /**
     * Set the number of results per page for this query.
     * @param resultsPerPage the number of results per page
     * @return a reference to this {@link JcrQueryTemplate} object
     */
    public JcrQueryTemplate setResultsPerPage( long resultsPerPage ) {
        this.resultsPerPage = resultsPerPage;
        return this;
    }

    /**
     * Set the depth of the returned XML result tree which should be rendered for each matching node
     * @param depth depth of the returned XML result tree
     * @return a reference to this {@link JcrQueryTemplate} object
     */
    public JcrQueryTemplate setDepth(int depth) {
    	this.depth = depth;
        return this;
    }

    public int getDepth() {
	    return depth;
    }
    
    /**
     * Create the JCR query.
     * @param session the JCR session to use
     * @return the created {@link javax.jcr.query.Query}
     * @throws RepositoryException on errors
     */
    public Query createQuery( Session session ) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();
        // The query string must be JCR-SQL2. Its bind variables are filled from the parameter map.
        Query query = qm.createQuery( queryString, Query.JCR_SQL2 );
        // Under the JCR API, bindValue rejects a key that is not a bind variable of the query. So
        // every stored parameter must appear in the query string.
        addBindings( session.getValueFactory(), query );
        addPagingInfo( query );
        logger.trace("JCR query built: {}", query.getStatement());
        return query;
    }

    /**
     * Bind the query parameters to the query.
     * @param valueFactory the JCR value factory
     * @param query the JCR query
     * @throws RepositoryException on errors
     */
    private void addBindings( ValueFactory valueFactory, Query query ) throws RepositoryException {
        for ( Map.Entry<String,Object> parameter : parameters.entrySet() ) {
            query.bindValue( parameter.getKey(), toValue( valueFactory, parameter.getValue() ) );
        }
    }

    /**
     * Set the paging information on the query.
     * @param query the query
     */
    void addPagingInfo( Query query ) {
        // A zero or negative resultsPerPage sets neither limit nor offset. Because page is zero
        // based, page 2 with 25 per page gives offset 50 and limit 25.
        if ( resultsPerPage > 0L ) {
            query.setLimit( resultsPerPage );
            query.setOffset( page * resultsPerPage );
        }
    }

    /**
     * Turn an object into a JCR value.
     * @param valueObject the object
     * @return the resulting JCR value
     * @throws RepositoryException if something goes wrong
     */
    private static Value toValue( ValueFactory factory, Object valueObject ) throws RepositoryException {
        // Only these eight types are accepted, so an Integer must be passed as a Long and a Date
        // as a Calendar. A null value reaches getClass() below and throws a NullPointerException
        // instead of the IllegalArgumentException.
        if ( valueObject instanceof String ) {
            return factory.createValue( (String) valueObject );
        } else if ( valueObject instanceof Calendar ) {
            return factory.createValue( (Calendar) valueObject );
        } else if ( valueObject instanceof BigDecimal ) {
            return factory.createValue( (BigDecimal) valueObject );
        } else if ( valueObject instanceof Binary ) {
            return factory.createValue( (Binary) valueObject );
        } else if ( valueObject instanceof Boolean ) {
            return factory.createValue( (Boolean) valueObject );
        } else if ( valueObject instanceof Double ) {
            return factory.createValue( (Double) valueObject );
        } else if ( valueObject instanceof Long ) {
            return factory.createValue( (Long) valueObject );
        } else if ( valueObject instanceof Node ) {
            return factory.createValue( (Node) valueObject );
        }
        throw new IllegalArgumentException( "Unsupported value type for JCR query: " + valueObject.getClass().getName() );
    }

    @Override
    public String toString() {
        return "JcrQueryTemplate [queryString=" + queryString + ", parameters="
                + parameters + ", page=" + page + ", resultsPerPage="
                + resultsPerPage + ", depth = " + depth + "]";
    }

}
