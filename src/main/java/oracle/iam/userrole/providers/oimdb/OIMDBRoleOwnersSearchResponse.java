/*
 * Looks up the users who own one named role by joining UGP to USR on UGP_ROLE_OWNER_KEY, matching
 * the role name case-insensitively and optionally narrowing by a user filter, then hands those
 * users out one at a time as OIMDBUser identities. The constructor runs the query at once through
 * getDirectOwners, which counts the rows, collects each row's first column, and rewinds the
 * scrollable cursor. The constructor then calls hasNext and throws ObjectNotFoundException when no
 * owner is found. hasNext and next share a one-item lookahead: hasNext fetches into nextIdentity
 * and caches its answer until next hands the identity out. groupMemberPropIdx counts consumed rows
 * against groupMembersSize, and the cursor advances in step with it.
 */
package oracle.iam.userrole.providers.oimdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.security.idm.IMException;
import oracle.security.idm.Identity;
import oracle.security.idm.ObjectNotFoundException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.SearchFilter;

public class OIMDBRoleOwnersSearchResponse extends OIMDBStdSearchResponse {
	private static final String classname = "oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse";

	// name is the name of the Role whose owners should be returned
	protected SearchFilter user_filter = null;
	protected String name = null;

	/**
	 * groupMemberPropIdx is the number of owner rows already turned into identities;
	 * hasMoreIdentities compares it with groupMembersSize, the row count found by getDirectOwners.
	 */
	int groupCurIdx = 0;

	int groupMemberPropIdx = 0;
	int groupMembersSize = 0;
	HashSet<String> processedGroupDN = new HashSet<String>();
	HashSet<String> processedUserDN = new HashSet<String>();
	/**
	 * Holds the first selected column (USR_LOGIN) of each owner row in row order;
	 * fetchNextIdentity reads the entry at groupMemberPropIdx while the cursor moves to the
	 * matching row.
	 */
	List<String> groupMembersList = new ArrayList<String>();
	List<String> userMembersList = new ArrayList<String>();

	ArrayList<String> dnGroupList = new ArrayList<String>();

	/**
	 * Lookahead state: while hasNextInvoked is true, hasNextStatus and nextIdentity describe a
	 * fetched owner that next has not yet returned.
	 */
	boolean hasNextInvoked = false;
	boolean hasNextStatus = false;
	Identity nextIdentity = null;

	boolean nested = false;

	public OIMDBRoleOwnersSearchResponse(OIMDBIdentityStore store, String name,
			SearchFilter user_filter, boolean nested) throws IMException {
		super(store, null);
		store.factory.logr
				.entering(
						"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
						"OIMDBRoleOwnersSearchResponse(store, name, user_filter, role_filter, nested) nested : "
								+ nested + " name : " + name + " user_filter : "
								+ OIMDBSearchFilterUtil.getLoggableQueryString(user_filter));

		this.name = name;
		this.user_filter = user_filter;
		this.nested = nested;

		try {
			// Nested members are not processed for obtaining the owners.
			getDirectOwners(name);

			// This hasNext call already fetches the first owner into nextIdentity, so the caller's
			// first next returns it without another fetch; on an empty result hasNext closes the
			// response before the exception is thrown.
			if (!hasNext()) {
				String mesg = "No Relations found matching the criteria.";
				store.factory.logr
						.logp(Level.FINEST,
								"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
								"OIMDBRoleOwnersSearchResponse(store, name, user_filter, role_filter, nested)",
								mesg);
				throw new ObjectNotFoundException(mesg);
			}
		} finally {
			store.factory.logr
					.exiting(
							"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
							"OIMDBRoleOwnersSearchResponse(store, name, user_filter, role_filter, nested) nested : "
									+ nested + " name : " + name
									+ " user_filter : "
									+ OIMDBSearchFilterUtil.getLoggableQueryString(user_filter));
		}
	}

	private boolean getDirectOwners(String roleName) throws IMException {
		store.factory.logr
				.entering(
						"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
						"getDirectOwners(roleName)");
		boolean cleanup = true;

		String groupOwnerQuery = createGroupOwnerSearchQuery();
		List<Object> parameterValues = new ArrayList<Object>();
		// The role name binds the first placeholder; the filter's values are added after it
		// because the filter text follows that placeholder in the SQL.
		parameterValues.add(roleName);

		boolean hasMembers = false;
		try {
			// Prepare the query and bind the values before execution.
			conn = store.acquireConnection();

			store.factory.logr
					.logp(Level.FINE,
							"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
							"getDirectOwners()", "groupOwnerQuery: "
									+ groupOwnerQuery + "\nroleName : "
									+ roleName);

			// A scrollable type is required because the code calls last() and beforeFirst() on the
			// result set to count the rows and rewind.
			groupPreparedStatement = conn.prepareStatement(groupOwnerQuery,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			if (user_filter != null) {
				parameterValues.addAll((List<Object>) ((Map<String, Object>) user_filter
						.getNativeRepresentation()).get(OIMDBSearchFilterUtil.PARAMETER_VALUES));
			}
			OIMDBSearchFilterUtil.bindParameterValues(groupPreparedStatement,
					parameterValues);

			groupResultSet = groupPreparedStatement.executeQuery();

			// last() returns false on an empty result, which leads to the else branch. For
			// example, with three owners getRow() gives 3, three logins are collected, and the
			// cursor is rewound.
			if (groupResultSet.last()) {
				groupMembersSize = groupResultSet.getRow();
				groupResultSet.beforeFirst();
				while (groupResultSet.next()) {
					groupMembersList.add(groupResultSet.getString(1));
				}
				// Move the cursor back before the first row.
				groupResultSet.beforeFirst();
				hasMembers = true;
				store.factory.logr
						.logp(Level.FINE,
								"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
								"getDirectOwners()",
								"groupMembersSize : " + groupMembersSize
										+ "\ngroupMembersList : "
										+ groupMembersList);
			} else {
				store.factory.logr
						.logp(Level.FINE,
								"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
								"getDirectOwners()",
								"No Results Obtained from groupSearch Execution, hence closing the Group Resources.");

				// With no rows, resources are released at once; groupMembersSize stays 0, so
				// hasNext reports false.
				closeGroupResources();
				closeConnectionResources();
			}

			// Marks success so the finally block leaves the statement and connection open for
			// iteration; only a thrown exception triggers the cleanup there.
			cleanup = false;
		} catch (SQLException e) {
			store.factory.logr
					.logp(Level.FINEST,
							"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
							"getDirectOwners()", e.getMessage(), e);
			throw new OperationFailureException(e);
		} finally {
			if (cleanup == true) {
				closeGroupResources();
				closeConnectionResources();
			}

			store.factory.logr
					.exiting(
							"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
							"getDirectOwners(roleName)");
		}
		return hasMembers;
	}

	public String createGroupOwnerSearchQuery() {
		StringBuffer searchQuery = new StringBuffer();
		searchQuery
				.append("SELECT ")
				.append(getUserSelectedColumnNames())
				.append("FROM USR USR, UGP UGP ")
				.append("WHERE USR.USR_KEY = UGP.UGP_ROLE_OWNER_KEY ")
				.append("AND UPPER(UGP_NAME) = UPPER(?)");
		if (user_filter != null) {
			searchQuery.append(" AND ");
			searchQuery.append(user_filter);
		}
		return searchQuery.toString();
	}

	private String getUserSelectedColumnNames() {
		return " USR_LOGIN, USR_KEY, USR_FIRST_NAME, USR_LAST_NAME,  USR_MIDDLE_NAME, USR_MANAGER_KEY, USR_MANAGER, USR_EMAIL,  USR_LOCALE, USR_DISPLAY_NAME ";
	}

	/**
	 * Left empty; this response builds and runs its query in getDirectOwners instead.
	 */
	@Override
	public void createSearchQuery() throws SQLException {

	}

	@Override
	public boolean hasNext() throws IMException {
		if (closed == true) {
			store.factory.logr
					.logp(Level.FINEST,
							"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
							"hasNext()", "response is already closed ");

			return false;
		}

		// Repeated calls return the cached answer without moving the cursor, so calling hasNext
		// twice does not skip an owner.
		if (hasNextInvoked == true) {
			store.factory.logr
					.logp(Level.FINEST,
							"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
							"hasNext()",
							"hasNext is already invoked hence returning hasNextStatus : "
									+ hasNextStatus);
			return hasNextStatus;
		}

		hasNextInvoked = true;
		hasNextStatus = hasMoreIdentities();

		// Fetch just the next element and return whether it was fetched
		// successfully or not.
		if (hasNextStatus == true) {
			nextIdentity = fetchNextIdentity();
			// A null identity means the cursor had no row even though the count said more; this is
			// treated as the end.
			if (nextIdentity == null)
				hasNextStatus = false;
		}

		if (hasNextStatus == false) {
			// Closing on exhaustion makes later hasNext calls return false and later next calls
			// throw.
			close();
			store.factory.logr.logp(Level.FINEST,
					"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
					"hasNext()", "Response completed !!. All members obtained.");
		} else {
			store.factory.logr
					.logp(Level.FINEST,
							"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
							"hasNext()", "Next result available");
		}

		return hasNextStatus;
	}

	private boolean hasMoreIdentities () throws IMException {
		boolean hasnext = false;
		// For example, with groupMembersSize 3, indexes 0, 1 and 2 give true and index 3 gives
		// false.
		hasnext = (groupMemberPropIdx < groupMembersSize);
		store.factory.logr
						.logp(Level.FINEST,
								"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
								"hasMoreIdentities()",
								"hasnext available ? : " + hasnext);
		// Check if there are more owners left to be read.
		return hasnext;
	}

	private Identity fetchNextIdentity() throws IMException {
		Identity identity = null;
		if (hasMoreIdentities()) {
			try {
				String memberDN = null;
				String userName = null;
				if (groupMemberPropIdx < groupMembersSize) {
					// The index is advanced before the row is read, so the list position and the
					// cursor row stay in step even if reading fails.
					memberDN = groupMembersList.get(groupMemberPropIdx++);
					// retrieve and create Identity.
					if (groupResultSet.next()) {
						userName = groupResultSet.getString("USR_LOGIN");
						OIMDBPropertySet oimdbPset = new OIMDBPropertySet(store, true, groupResultSet);

						store.factory.logr
									.logp(Level.FINE,
											"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
											"fetchNextIdentity()",
											"Preparing Group from the obtained name : " + userName);

						identity = new OIMDBUser(store, userName, oimdbPset);
					}
				}
			} catch (Exception ne) {
				store.factory.logr
						.logp(Level.FINEST,
								"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
								"fetchNextIdentity()",
								ne.getMessage(), ne);
				// IMException subtypes pass through unchanged; any other exception is wrapped in
				// OperationFailureException.
				if(ne instanceof IMException){
					throw (IMException)ne;
				}
				else {
					throw new OperationFailureException(ne);
				}
			}
		}
		return identity;
	}

	@Override
	public Identity next() throws IMException {
		if (closed == true) {
			store.factory.logr.logp(Level.FINE,
					"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
					"next()", "No more results Available.");
			throw new OperationFailureException("No more results");
		}
		// Calling next without a prior hasNext runs the lookahead itself.
		if (hasNextInvoked == false) {
			hasNext();
		}
		if (hasNextStatus == false) {
			store.factory.logr.logp(Level.FINEST,
					"oracle.iam.userrole.providers.oimdb.OIMDBRoleOwnersSearchResponse",
					"next()", "No results left !!");
			throw new OperationFailureException("No such element");
		} else {
			// Clearing the flag makes the next hasNext fetch a new row instead of returning the
			// cached one.
			hasNextInvoked = false;
			return nextIdentity;
		}
	}

}
