/*
 * Searches the UGP table using the filter in a SearchParameters object and returns each matching
 * row as an OIMDBRole. The constructor calls the inherited getResults, then hasNext, and throws
 * ObjectNotFoundException when nothing matches. createSearchQuery overrides the base query step by
 * preparing and binding the statement on the inherited connection. next relies on the inherited
 * hasNextCalled, resAvailable and resultSet state: once hasNext has positioned the cursor, next
 * builds a role from the current row.
 */
package oracle.iam.userrole.providers.oimdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.security.idm.IMException;
import oracle.security.idm.Identity;
import oracle.security.idm.ObjectNotFoundException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.SearchFilter;
import oracle.security.idm.SearchParameters;

public class OIMDBSimpleRoleSearchResponse extends OIMDBStdSearchResponse{

	private static final String classname =
		"oracle.iam.userrole.providers.oimdb.OIMDBSimpleRoleSearchResponse";
	
	protected SearchParameters srchParams=null;
	protected int scope=0;

	public OIMDBSimpleRoleSearchResponse(
		OIMDBIdentityStore store, 
		SearchParameters params, 
		int scope)
		throws IMException{
	    	super(store, params);
		srchParams = params;
		this.scope = scope;
		
		try{
		    getResults();
		} catch (IMException ime){
			store.factory.logr.logp(
				Level.FINEST,
				"oracle.iam.userrole.providers.oimdb.OIMDBSimpleRoleSearchResponse",
				"OIMDBSimpleRoleSearchResponse(store, params, scope)",
				ime.getMessage(), ime);
			// The same exception is rethrown unchanged after being logged.
			throw ime;
		}
		
		if (!hasNext()){
			String mesg = "No role found matching the criteria.";
			store.factory.logr.logp(
				Level.FINEST,
				"oracle.iam.userrole.providers.oimdb.OIMDBSimpleRoleSearchResponse",
				"OIMDBSimpleRoleSearchResponse(store, params, scope)",
				mesg);
			throw new ObjectNotFoundException(mesg);
		}
	}

	public OIMDBSimpleRoleSearchResponse(
		OIMDBIdentityStore store, SearchParameters params)
		throws IMException{
	    // The two-argument form uses scope 0.
	    this(store, params, 0);
	}

	@Override
	public void createSearchQuery () throws SQLException {
	    SearchFilter filter = srchParams.getFilter();
	    String selectClause = "SELECT " + ROLE_NAME + 
		    ", " + ROLE_DISPLAY_NAME + 
		    ", UGP_KEY FROM UGP ";

	    Map<String, Object> filterObject = (Map<String, Object>) filter.getNativeRepresentation();
	    // No default criteria is passed, so the filter's query string follows WHERE with no
	    // parentheses. For example, with a filter string X the query becomes the select clause,
	    // then " WHERE ", then X. A null filter string leaves the select unfiltered over UGP.
	    String searchQuery = OIMDBSearchFilterUtil.getExecutableQuery(selectClause, 
		    (String) filterObject.get(OIMDBSearchFilterUtil.QUERY_STRING), 
		    null);
	    
	    this.sqlStatement = conn.prepareStatement(searchQuery, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    // Values bind to placeholders 1..n in list order; only String and Integer are accepted,
	    // and anything else throws IllegalArgumentException.
	    OIMDBSearchFilterUtil.bindParameterValues(
		    this.sqlStatement, 
		    (List<Object>) filterObject.get(OIMDBSearchFilterUtil.PARAMETER_VALUES));
	    
	    // The guard avoids building the substituted query string when FINE logging is off.
	    if (store.factory.logr.isLoggable(Level.FINE)) {
		store.factory.logr
	        .logp(
	                Level.FINE,
	                "OIMDBSimpleRoleSearchResponse",
	                "CreateSearchQuery()",
	                "Search Query : "
	                        + OIMDBSearchFilterUtil.getLoggableQueryString(searchQuery, 
	                                (List<Object>) filterObject.get(OIMDBSearchFilterUtil.PARAMETER_VALUES)));
	    }
	}

	@Override
	public Identity next() throws IMException {
	    store.factory.logr.entering(classname, "next()");
	    
	    if (closed == true) {
		store.factory.logr
		.logp(Level.FINE,
			classname,
		      "next()", "No more results Available.");
		throw new OperationFailureException("No more results");
	    }
	    // Calling next without a prior hasNext runs it here so the cursor is positioned.
	    if (hasNextCalled == false) {
		    hasNext();
	    }
	    if (resAvailable == false) {
		    store.factory.logr
			    .logp(Level.FINE,
				    classname,
				    "next()",
				    "No more results Available.");
		    throw new OperationFailureException(
			    "No more results");
	    } else {
		    // Clearing the flag makes the following hasNext advance the cursor instead of reusing
		    // the current row.
		    hasNextCalled = false;
	    }

	    try {
		    // The role name and the property set are both read from the row the cursor currently
		    // sits on.
		    String grp_name = resultSet
			    .getString(ROLE_NAME);
		    OIMDBPropertySet oimdbPset = new OIMDBPropertySet(
			    store, false, resultSet);
		    store.factory.logr
			    .logp(Level.FINE,
				    classname,
				    "next()",
				    "Preparing Role from the obtained name : "
					    + grp_name);

		    OIMDBRole role = new OIMDBRole(
			    store, grp_name, oimdbPset);
		    return role;
	    } catch (Exception e) {
		    store.factory.logr
			    .logp(Level.FINE,
				    classname,
				    "next()",
				    e.getMessage(), e);
		    // IMException subtypes pass through unchanged; other failures, such as SQL errors, are
		    // wrapped in OperationFailureException.
		    if (e instanceof IMException)
			    throw (IMException) e;
		    else
			    throw new OperationFailureException(e);
	    } finally {
		    store.factory.logr.exiting(classname, "next()");
	    }
	}
}
