package oracle.iam.userrole.providers.oimdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import oracle.security.idm.IMException;
import oracle.security.idm.Identity;
import oracle.security.idm.ObjectNotFoundException;
import oracle.security.idm.OperationFailureException;

public class OIMDBOwnedRolesSearchResponse extends OIMDBStdSearchResponse {
	
	private static final String classname = "oracle.iam.userrole.providers.oimdb.OIMDBOwnedRolesSearchResponse";

	protected String name = null;

	protected boolean isRole = true;

	int numsubfilters = 0;

	int curIdx = 0;

	int groupCurIdx = 0;

	int userCurIdx = 0;

	int groupMemberPropIdx = 0;

	int groupMembersSize = 0;

	HashSet<String> processedDN = new HashSet<String>();

	HashSet<String> processedGroupDN = new HashSet<String>();

	HashSet<String> processedGrantedRolesDN = new HashSet<String>();

	List<String> groupMembersList = new ArrayList<String>();

	boolean hasNextInvoked = false;

	boolean hasNextStatus = false;

	boolean isFirstTime = false;

	Identity nextIdentity = null;

	boolean nested = false;
	
	private OIMDBGrantedRolesSearchResponse grantedRolesSrchResponse = null;	

	/**
	 * Constructor. Searches the roles owned by the given user.
	 * 
	 * @param store
	 *            the identity search space.
	 * @param name
	 *            the login of the user owning the roles.
	 * @param nested
	 *            the nested flag kept by this response.
	 * @param isRole
	 *            the role flag kept by this response.
	 * 
	 * @throws IMException
	 *             if no owned role is found or the search fails.
	 */
	public OIMDBOwnedRolesSearchResponse(OIMDBIdentityStore store, String name,
			boolean nested, boolean isRole) throws IMException {
		// The constructor runs the owner query and then calls hasNext(), which fetches the first
		// role ahead. If no owned role exists, it throws ObjectNotFoundException.
		super(store, null);

		store.factory.logr
				.entering(
						classname,
						"OIMDBOwnedRolesSearchResponse(store, name, nested, isRole) "
								+ "nested : " + nested + " name : " + name
								+ " isRole : " + isRole);
		
		this.name = name;
		this.nested = nested;
		this.isRole = isRole;		
		try {
			getDirectRelatives(name);
			if (!hasNext()) {
				String mesg = "No role found matching the criteria.";				
					store.factory.logr
							.logp(
									Level.FINEST,
									classname,
									"OIMDBOwnedRolesSearchResponse(store, name, nested, isRole)",
									mesg);				

				throw new ObjectNotFoundException(mesg);

			}
		}

		finally {

			store.factory.logr
					.exiting(
							classname,
							"OIMDBOwnedRolesSearchResponse(store, name, nested, isRole) "
									+ "nested : " + nested + " name : " + name
									+ " isRole : " + isRole);
		}

	}

	/**
	 * getDirectRelatives runs the query for the roles owned by the given user
	 * and keeps the result set open for iteration.
	 * 
	 * @param roleName -
	 *            The login of the user owning the roles
	 * @return true if at least one owned role was found
	 * @throws IMException -
	 *             runtime exception during this method or sub-method calls
	 */
	private boolean getDirectRelatives(String roleName) throws IMException {
		store.factory.logr.entering(classname, "getDirectRelatives(roleName)"
				+ "\nroleName: " + roleName);

		// Resources are closed on failure only. On success with rows, the result set and
		// connection stay open for the iteration that follows.
		boolean cleanup = true;

		String userSearchQuery = null;

		boolean hasMembers = false;

		try {
			
			conn = this.store.acquireConnection();		
			// Since it accepts only user name
			userSearchQuery = createUserOwnedSearchQuery();
			store.factory.logr.logp(Level.FINE, classname,
					"getDirectRelatives() is Role is false",
					"userSearchQuery: " + userSearchQuery + "\n userName : "
							+ roleName);
			// The scrollable result set is needed for last() and beforeFirst(), which count and
			// rewind the rows.
			groupPreparedStatement = conn
					.prepareStatement(userSearchQuery,
							ResultSet.TYPE_SCROLL_SENSITIVE,
							ResultSet.CONCUR_READ_ONLY);

			// set the logged in user name if there.
			groupPreparedStatement.setString(1, roleName);
			

			groupResultSet = groupPreparedStatement.executeQuery();

			// Collects column 1 (UGP_NAME) from every row, then rewinds so fetchNextIdentity
			// starts at the first row. If there are no rows, everything is released at once.
			if (groupResultSet.last()) {
				// get result set size
				groupMembersSize = groupResultSet.getRow();
				// move back to index 0
				groupResultSet.beforeFirst();
				while (groupResultSet.next())
					groupMembersList.add(groupResultSet.getString(1));
				// restore it back to starting row
				groupResultSet.beforeFirst();
				// set has members true
				hasMembers = true;
				store.factory.logr.logp(Level.FINE, classname,
						"getDirectRelatives() is Role is false",
						"groupMembersSize : " + groupMembersSize
								+ "\ngroupMembersList : " + groupMembersList);
			} else {
				closeGroupResources();
				closeConnectionResources();
			}
			cleanup = false;
		} catch (SQLException e) {
			store.factory.logr.logp(Level.FINEST, classname,
					"getDirectRelatives()", e.getMessage(), e);
			throw new OperationFailureException(e);

		} finally {

			if (cleanup) {
				closeGroupResources();
				closeConnectionResources();
			}

			store.factory.logr.exiting(classname,
					"getDirectRelatives(roleName)");
		}

		return hasMembers;
	}

	private String getGroupSelectedColumnNames() {
		 
		return " UGP_NAME, UGP_KEY, UGP_DISPLAY_NAME ";

	}

	public String createUserOwnedSearchQuery() {
		StringBuffer searchQuery = null;
		searchQuery = new StringBuffer();		

		// The login is matched case-insensitively. UGP_NAME must remain the first selected column,
		// because getDirectRelatives reads column 1.
		searchQuery
				.append("SELECT ")
				.append(getGroupSelectedColumnNames())
				.append("FROM USR USR, UGP UGP ")
				.append("WHERE USR.USR_KEY = UGP.UGP_ROLE_OWNER_KEY ")
				.append("AND UPPER(USR_LOGIN) = UPPER(?)")
				.append(" AND ").append(userSelectionCriteria());

		return searchQuery.toString();
	}

	/**
	 * The query for this response is built by createUserOwnedSearchQuery inside getDirectRelatives
	 * instead.
	 */
	@Override
	public void createSearchQuery() throws SQLException {
		
	}

	/**
	 * hasNext method to check if the next row contains another record
	 * 
	 * @return true if nextElement is there
	 * @throws IMException -
	 *             runtime exception during hasNext processing or sub-method
	 *             calls
	 */
	@Override
	public boolean hasNext() throws IMException {
		if (closed) {

			store.factory.logr.logp(Level.FINEST, classname, "hasNext()",
					"response is already closed ");

			return false;
		}

		// Repeated calls return the cached answer until next() consumes the pre-fetched identity.
		if (hasNextInvoked) {

			store.factory.logr.logp(Level.FINEST, classname, "hasNext()",
					"hasNext is already invoked hence returning hasNextStatus"
							+ " : " + hasNextStatus);

			return hasNextStatus;
		}

		hasNextInvoked = true;

		hasNextStatus = hasMoreIdentities();

		if (hasNextStatus) {
			nextIdentity = fetchNextIdentity();

			// A null identity, for example when the result set runs out of rows, ends the
			// iteration.
			if (nextIdentity == null) // Response contain null value sometimes
				hasNextStatus = false;
		}

		// Closes the response as soon as it is exhausted, releasing the result set and connection.
		if (!hasNextStatus) {
			close();

			store.factory.logr.logp(Level.FINEST, classname, "hasNext()",
					"Response completed !!. All members obtained.");

		} else {
			store.factory.logr.logp(Level.FINEST, classname, "hasNext()",
					"Next result available");
		}

		return hasNextStatus;
	}



	private boolean hasMoreIdentities() throws IMException {

		boolean hasnext = false;

		// The bound is the row count taken in getDirectRelatives.
		hasnext = groupMemberPropIdx < groupMembersSize;

		return hasnext;
	}

	private Identity fetchNextIdentity() throws IMException {
		Identity identity = null;

		if (hasMoreIdentities()) {
			try {
				String roleName = null;
				if (groupMemberPropIdx < groupMembersSize) {
					if (groupResultSet.next()) {
						roleName = groupResultSet.getString(ROLE_NAME);
						OIMDBPropertySet oimdbPset = new OIMDBPropertySet(
								store, false, groupResultSet);

						store.factory.logr.logp(Level.FINE, classname,
								"fetchNextIdentity()",
								"Preparing Group from the obtained name : "
										+ roleName);

						identity = new OIMDBRole(store, roleName, oimdbPset);
					}

				}
			} catch (Exception ne) {
				store.factory.logr.logp(Level.FINEST, classname,
						"fetchNextIdentity()", ne.getMessage(), ne);
				// IMExceptions pass through unchanged; any other exception is wrapped in
				// OperationFailureException.
				if (ne instanceof IMException) {
					throw (IMException) ne;
				} 
				throw new OperationFailureException(ne);
				
			}
		}

		return identity;
	}

	/**
	 * Retrieves the next Identity object in this search response. This method
	 * throws an OperationFailureException if it is called when there are no
	 * remaining objects to be reported in this search response.
	 * 
	 * @return the next Identity object in this search response.
	 * 
	 * @throws IMException
	 *             if an error occurs while retrieving the next Identity object,
	 *             or if this search response does not contain any more
	 *             Identity objects.
	 * 
	 * @see Identity
	 */
	@Override
	public Identity next() throws IMException {
		if (closed) {
			store.factory.logr.logp(Level.FINE, classname, "next()",
					"No more results Available.");
			throw new OperationFailureException("No more results");
		}

		if (!hasNextInvoked) {
			this.hasNext();
		}

		if (!hasNextStatus) {
			store.factory.logr.logp(Level.FINEST, classname, "next()",
					"No results left !!");

			throw new OperationFailureException("No such element");
		}

		// Clears the flag so the next hasNext() reads the following row.
		hasNextInvoked = false;

		return nextIdentity;

	}

	@Override
	public void close() throws IMException {
		
		// The granted-roles response is closed before this response's own resources.
		if(this.grantedRolesSrchResponse != null)
			this.grantedRolesSrchResponse.close();
		
		super.close();
	}

}
