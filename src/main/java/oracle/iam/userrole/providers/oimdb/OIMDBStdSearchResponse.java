/*
 * Runs one SQL search against the identity store's database and walks its rows as identities, for
 * subclasses that supply the query. The constructor resolves logical attribute names to database
 * columns once. A subclass then calls getResults, which opens a connection, lets createSearchQuery
 * prepare sqlStatement on it, and executes it. hasNext and next share the hasNextCalled and
 * resAvailable flags so the cursor moves once per row however often hasNext is called. close
 * releases group, user and connection resources a single time, and hasNext calls it itself when
 * the rows run out.
 */
package oracle.iam.userrole.providers.oimdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import oracle.security.idm.IMException;
import oracle.security.idm.Identity;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.SearchParameters;
import oracle.security.idm.spi.AbstractSearchResponse;

/**
 * Base search response for searches against the OIM DB identity store.
 *
 */
public abstract class OIMDBStdSearchResponse extends AbstractSearchResponse {

    /* class name - used for diagnostics */
    private static final String classname = "oracle.iam.userrole.providers.oimdb.OIMDBStdSearchResponse";
    /**
     * True once the cursor has been advanced for the row not yet read by next, with resAvailable
     * holding the outcome of that advance; next clears it after taking the row.
     */
    boolean hasNextCalled = false;
    boolean resAvailable = false;
    /**
     * Set only by close; once true, hasNext answers false and next throws.
     */
    boolean closed = false;
    protected OIMDBIdentityStore store = null;
    protected Connection conn = null;
    boolean respCompleted = false;

    protected ResultSet resultSet = null;
    protected SearchParameters srchParams = null;
    private int resultSize = -1;
    /**
     * Prepared by the subclass in createSearchQuery, executed by getResults and closed by
     * closeConnectionResources.
     */
    protected PreparedStatement sqlStatement = null;
    /**
     * This class only closes these group and user statements and result sets, in close; they stay
     * null unless a subclass assigns them.
     */
    protected PreparedStatement groupPreparedStatement = null;
    protected PreparedStatement userPreparedStatement = null;
    
    protected ResultSet groupResultSet = null;
    protected ResultSet userResultSet = null;
    
    /**
     * Column names filled from the store's attribute mapping in the constructor; subclasses build
     * their select lists from them, and next reads the login from the NAME column.
     */
    protected String NAME = null;
    protected String FIRST_NAME = null;
    protected String LAST_NAME = null;
    protected String MIDDLE_NAME = null;
    protected String USER_ID = null;
    protected String MANAGER = null;
    protected String BUSINESS_EMAIL = null;
    protected String PASSWORD = null;
    protected String LOCALE = null;

    protected String DISPLAY_NAME = null;
    protected String ROLE_DISPLAY_NAME = null;
    protected String ROLE_NAME = null;
    
    protected List<String> nullSet = null;

    /**
     * Constructor - Accepts SearchParameters and holds them for further use.
     *
     * @param store OIMDBIdentityStore object.
     * @param params SearchParameters which indicate the SearchFilter, Scope etc.
     *
     * @throws IMException
     */
    public OIMDBStdSearchResponse(OIMDBIdentityStore store, SearchParameters params) throws IMException {

        this.store = store;
        this.srchParams = params;
        
        NAME = store.getMappedOIMDBAttribute("NAME");
        FIRST_NAME = store.getMappedOIMDBAttribute("FIRST_NAME");
        LAST_NAME = store.getMappedOIMDBAttribute("LAST_NAME");
        MIDDLE_NAME = store.getMappedOIMDBAttribute("MIDDLE_NAME");
        USER_ID = store.getMappedOIMDBAttribute("USER_ID");
        MANAGER = store.getMappedOIMDBAttribute("MANAGER");
        BUSINESS_EMAIL = store.getMappedOIMDBAttribute("BUSINESS_EMAIL");
        ROLE_NAME = store.getMappedOIMDBAttribute("ROLE_NAME");
        // The locale column is looked up under the logical name PREFERRED_LANGUAGE, not LOCALE.
        LOCALE = store.getMappedOIMDBAttribute("PREFERRED_LANGUAGE");
        
        DISPLAY_NAME = store.getMappedOIMDBAttribute("DISPLAY_NAME");
        ROLE_DISPLAY_NAME = store.getMappedOIMDBAttribute("ROLE_DISPLAY_NAME");
        
    }
    
    /**
     * Must prepare sqlStatement on conn, which getResults has already set, and bind its
     * parameters; getResults executes it straight after.
     */
    public abstract void createSearchQuery() throws SQLException;

    /**
     * Execute the search and retrieve the result set contains the result of the search.
     *
     * @throws IMException
     */
    protected void getResults() throws IMException {

        // Stays true unless the query executes, so any failure, including exceptions other than
        // SQLException, releases the connection in finally; on success everything stays open for
        // iteration until close.
        boolean cleanup = true;

        try {
            // Acquired before createSearchQuery because subclasses prepare their statements on
            // this connection.
            this.conn = store.acquireConnection();
            createSearchQuery();

            /* execute search against the SQL statement */
            this.resultSet = sqlStatement.executeQuery();

          cleanup = false;

        } catch (SQLException e) {

            this.store.factory.logr.logp(Level.FINE, classname,
                                    "getResults()",
                                    e.getMessage(), e);
            // Only SQLException is wrapped; other exceptions pass through unchanged, still after
            // the cleanup in finally.
            throw (new OperationFailureException(e));

        } finally {
            if (cleanup) {
                closeConnectionResources();
            }
        }
    }

    public int getResultCount() throws IMException {
        return (this.resultSize);
    }

    /**
     * Returns true if there are more results.
     *
     * @throws IMException
     *
     * @see oracle.security.idm.spi.AbstractSearchResponse#hasNext()
     */
    @Override
    public boolean hasNext() throws IMException {

        if (this.closed) {
            this.store.factory.logr.logp(Level.FINEST, classname,
                                        "hasNext()",
                                        "response is already closed ");

            return (false);
        }

        // Returning the cached answer keeps repeated hasNext calls from moving past a row that
        // next has not yet read.
        if (this.hasNextCalled) {
            this.store.factory.logr.logp(Level.FINEST, classname,
                            "hasNext()",
                            "hasNext is already called hence returning resAvailable status : " + this.resAvailable);
            return this.resAvailable;
        }

        try {
            // With a one-row result, the first hasNext gets true, next reads the row and clears
            // the flag, and the second hasNext gets false and closes the response.
            this.resAvailable = this.resultSet.next();
            this.hasNextCalled = true;

            // Closing on exhaustion means a caller loop that stops at false releases the
            // connection without calling close itself.
            if (!this.resAvailable) {
                // This closes the resources as there are no more results.
                close();
            }
            this.store.factory.logr.logp(Level.FINEST, classname,
                                    "hasNext()",
                                    "is next result available ? : " + this.resAvailable);
            return (this.resAvailable);

        } catch (SQLException e) {

            this.store.factory.logr.logp(Level.FINE, classname,
                                    "hasNext()",
                                e.getMessage(), e);
            // The SQLException is logged but not passed as the cause of the thrown exception.
            throw (new OperationFailureException("Exception during verifying hasNext"));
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
                                    "next()","No more results Available.");
            throw (new OperationFailureException("No more results"));
        }

        // Lets next be used without a preceding hasNext; this call is what advances the cursor.
        if (!hasNextCalled) {
            /* if hasnext was not invoked by the caller loop then invoke it */
            hasNext();
        }

        if (!resAvailable) {
            this.store.factory.logr.logp(Level.FINE, classname,
                                    "next()",
                                "No more results Available.");
            throw (new OperationFailureException("No more results"));
        }


        // Cleared before the row is read, so the following hasNext advances the cursor even if
        // building this user fails.
        this.hasNextCalled = false;
        try {
            String user_login = resultSet.getString(NAME);
            // The property set is built from the row the cursor is on now, so this must happen
            // before the cursor moves.
            OIMDBPropertySet oimdbPset = new OIMDBPropertySet(this.store,true, resultSet);
            this.store.factory.logr.logp(Level.FINE, classname,
                                    "next()",
                                     "Preparing User from the obtained name : " + user_login);

            OIMDBUser user = new OIMDBUser(this.store,user_login, oimdbPset);

            return (user);

        } catch (Exception e) {
            this.store.factory.logr.logp(Level.FINE, classname,
                                    "next()",
                                e.getMessage(), e);
            // IMExceptions keep their type; anything else, such as a SQLException from reading a
            // column, is wrapped.
            if (e instanceof IMException) {
                throw ((IMException) e);
            } else {
                throw (new OperationFailureException(e));
            }
        } finally {
            this.store.factory.logr.exiting(classname, "next()");
        }
    } // next

    /**
     * Closes all the resources with regard to the search.
     *
     * @throws IMException
     *
     * @see oracle.security.idm.spi.AbstractSearchResponse#close() */
    @Override
    public void close() throws IMException {

        this.store.factory.logr.entering(classname, "close()");
        if (closed) {
            this.store.factory.logr.exiting(classname, "close()");
            return;
        }
        // Set before any release, so a second close, including one after hasNext has closed on
        // exhaustion, returns at once.
        closed = true;
        
        closeGroupResources();
        closeUserResources();
        // The connection goes last, after the result sets and statements that depend on it.
        closeConnectionResources();
        this.store.factory.logr.exiting(classname, "close()");
    } // close

    /**
     * Closes the result set, the statement and the connection of this search.
     *
     * @throws IMException
     */
    protected void closeConnectionResources() throws IMException {
        this.store.factory.logr.entering(classname, "closeConnectionResources()");
        try {
            // Each resource sits in its own try so a failed close is ignored and does not stop the
            // remaining ones from closing.
            if (this.resultSet != null) {
                this.store.factory.logr.logp(Level.FINE, classname,
                                            "closeConnectionResources()",
                                            "Closing the ResultSet.");
                this.resultSet.close();
            }
        } catch (SQLException sqle) {
            //unable to close. ignore.
        }

        try {
            if (sqlStatement != null) {
                this.store.factory.logr.logp(Level.FINE, classname,
                                            "closeConnectionResources()",
                                            "Closing the Statement.");
                sqlStatement.close();
            }
        } catch (SQLException e) {
        }

        try {
            // If conn was never set because acquireConnection failed, the NullPointerException
            // here is caught below and no release is attempted.
            if (!this.conn.isClosed()) {
                this.store.factory.logr.logp(Level.FINE, classname,
                                            "closeConnectionResources()",
                                            "Closing the Connection.");
                // Handed back through the store rather than closed directly.
                store.releaseConnection(conn);
            }
        } catch (Exception e) {
        }

        this.store.factory.logr.exiting(classname, "closeConnectionResources()");
    }

    /**
     * Function - userSelectionCriteria.
     *
     * @return String - User Selection Criteria
     *
     */
    public static String userSelectionCriteria(){

        /* only active users are selected */
        String userCriteria = " USR_STATUS = 'Active' ";
        // Subclasses pass this as default criteria, so only users whose USR_STATUS is Active are
        // returned; the spaces around it keep it apart from neighbouring SQL text when joined.
        return (userCriteria);
    }

    /**
     * Closes all the group resources.
     *
     * @throws IMException
     */
    protected void closeGroupResources() throws IMException {

        this.store.factory.logr.entering(classname, "closeGroupResources()");
        try {
            // Same pattern as the connection resources: independent tries, close failures ignored.
            if (groupResultSet != null) {
                this.store.factory.logr.logp(Level.FINE, classname,
                                            "closeGroupResources()",
                                            "Closing the groupResultSet.");
                groupResultSet.close();
            }
        } catch (SQLException e) {
          //unable to close
        }

        try {
            if (groupPreparedStatement != null) {
                this.store.factory.logr.logp(Level.FINE, classname,
                                            "closeGroupResources()",
                                            "Closing the groupPreparedStatement.");
                groupPreparedStatement.close();
            }
        } catch (SQLException e) {
          //unable to close
        }
        this.store.factory.logr.exiting(classname, "closeGroupResources()");
    }

    /**
     * Closes all the user resources related with this group search.
     *
     * @throws IMException
     */
    protected void closeUserResources() throws IMException {

        // Closed in the same way as the group resources, result set first and then its statement.
        try {
            if (userResultSet != null) {
                this.store.factory.logr.logp(Level.FINE, classname,
                                            "closeUserResources()",
                                            "Closing the userResultSet.");
                userResultSet.close();
            }
        } catch(SQLException e){
          //unable to close resource.
        }

        try{
            if (userPreparedStatement != null) {
                this.store.factory.logr.logp(Level.FINE, classname,
                                            "closeUserResources()",
                                            "Closing the userPreparedStatement.");
                userPreparedStatement.close();
            }
        } catch(SQLException e){
          //unable to close resource.
        }

        this.store.factory.logr.exiting(classname, "closeUserResources()");
    }

} // class OIMDBStdSearchResponse
