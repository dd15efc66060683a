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
import oracle.security.idm.SearchParameters;

/**
 * Search response for simple user searches against the OIM DB identity store.
 *
 */
public class OIMDBSimpleUserSearchResponse extends OIMDBStdSearchResponse {

    /**
     * class name - used for diagnostics
     */
    private static final String classname = "oracle.iam.userrole.providers.oimdb.OIMDBSimpleUserSearchResponse";
    
    /**
     * Indicates the scope at which this has to be searched.
     */
    protected int scope = 0;

    /**
     * Constructor - Accepts SearchParameters and holds them for further use.
     *
     * @param store             OIMDBIdentityStore object.
     * @param params            SearchParameters which indicate the SearchFilter, Scope etc.
     * @param scope             Scope at which this has to searched.
     *
     * @throws IMException
     */
    public OIMDBSimpleUserSearchResponse(OIMDBIdentityStore store, SearchParameters params, int scope)
    throws IMException {

        // The superclass only stores the store and parameters and resolves column names; no query
        // has run yet.
        super(store, params);
        this.scope = scope;

        // The search runs inside the constructor, so a constructed response already holds an open
        // connection and result set.
        try {
            getResults();
        } catch (IMException ime) {
            this.store.factory.logr.logp(Level.FINEST, classname,
                                    "OIMDBSimpleUserSearchResponse(store, params, scope)",
                                    ime.getMessage(),  ime);
            throw ime;
        }

        // This advances to the first row and sets hasNextCalled, so the caller's first next()
        // returns that row rather than skipping it. When there are no rows, hasNext has already
        // closed the response, and an ObjectNotFoundException is thrown instead of returning an
        // empty response.
        if (!this.hasNext()) {
            String mesg = "No users found matching the criteria.";
            this.store.factory.logr.logp(Level.FINEST, classname,
                                    "OIMDBSimpleUserSearchResponse(store, params, scope)",
                                    mesg);
            /* the search did not result in any records */
            throw (new ObjectNotFoundException(mesg));
        }
    }

    /**
     * Constructor - Accepts SearchParameters and holds them for further use.
     *
     * @param store             OIMDBIdentityStore object.
     * @param params            SearchParameters which indicate the SearchFilter, Scope etc.
     *
     * @throws IMException
     */
    public OIMDBSimpleUserSearchResponse(OIMDBIdentityStore store, SearchParameters params)
    throws IMException {

        // Scope defaults to 0. It is only stored here.
        this(store, params, 0);
    }

    /**
      * Function - createSearchQuery.
    */
   @Override
   public void createSearchQuery() throws SQLException {
	   
	   // NAME must be in this list, because next() reads the row by that column label.
	   String selectClause =
	       "SELECT "+NAME+", "+FIRST_NAME+", "+LAST_NAME+", "+MIDDLE_NAME+", "+USER_ID+", "+MANAGER+", "+BUSINESS_EMAIL+", USR_KEY,"+LOCALE
	       +", "+DISPLAY_NAME+" FROM USR ";


	   // Only active users are returned, whatever the filter says.
	   String defaultCriteria = OIMDBStdSearchResponse.userSelectionCriteria();
	
	    // The query string and the values are taken from the same build, so placeholders and
	    // values stay in step.
	    @SuppressWarnings("unchecked")
		Map<String, Object> filterObject = (Map)srchParams.getFilter().getNativeRepresentation();
	
	    String searchQuery = OIMDBSearchFilterUtil.getExecutableQuery(selectClause,
	                                (String)filterObject.get("QueryString"),defaultCriteria);

	    // Read-only cursor. Rows are read forward, one at a time, by hasNext and next.
	    sqlStatement = conn.prepareStatement(searchQuery,ResultSet.TYPE_SCROLL_SENSITIVE, 
			   												 ResultSet.CONCUR_READ_ONLY);
	    
	    // Values are bound in list order to the "?" placeholders, after the statement is prepared.
	    OIMDBSearchFilterUtil.bindParameterValues(sqlStatement,(List<Object>)filterObject.get("ParameterValues"));
	    
	    // The guard avoids building the substituted query string when FINE logging is off.
	    if(store.factory.logr.isLoggable(Level.FINE)){
	      store.factory.logr.logp(Level.FINE, "OIMDBSimpleUserSearchResponse", "CreateSearchQuery()",
	      													 "Search Query : " +
	      													 OIMDBSearchFilterUtil.getLoggableQueryString(searchQuery, (List<Object>)filterObject.get("ParameterValues")));
	    }
	}

    /**
     * Function - next.
     *
     * @return Identity
     *
     * @throws IMException
     */
    @Override
    public Identity next() throws IMException {

        this.store.factory.logr.entering(classname, "next()");
        if (closed) {
            this.store.factory.logr.logp(Level.FINE, classname,
                                    "next()",
                                "No more results Available.");
            throw (new OperationFailureException("No more results"));
        }

        if (!hasNextCalled) {
            /* if hasnext was not invoked by the caller loop then invoke it.*/
            hasNext();
        }

        if (!resAvailable) {
            this.store.factory.logr.logp(Level.FINE, classname,
                                    "next()",
                                "No more results Available.");
            throw (new OperationFailureException("No more results"));
        }


        // Clearing the flag makes the next hasNext() advance the cursor again.
        this.hasNextCalled = false;
        try {
            String user_login = resultSet.getString(NAME);
            // The login is lowercased here, unlike the base class next(). A null NAME column
            // throws NullPointerException, which is rethrown as OperationFailureException.
            user_login = user_login.toLowerCase();

            OIMDBPropertySet oimdbPset = new OIMDBPropertySet(this.store, true, resultSet);

            this.store.factory.logr.logp(Level.FINE, classname,
                                    "next()",
                                     "Preparing User from the obtained name : " + user_login);

            OIMDBUser user = new OIMDBUser(this.store, user_login,oimdbPset);
            
            return (user);
        } catch (Exception e) {
            this.store.factory.logr.logp(Level.FINE, classname,
                                    "next()",
                                e.getMessage(), e);
            // IMExceptions pass through unchanged; anything else is wrapped.
            if (e instanceof IMException) {
                throw ((IMException) e);
            } else {
                throw (new OperationFailureException(e));
            }
        } finally {
            this.store.factory.logr.exiting(classname, "next()");
        }
    } // next

}
