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

public class OIMDBUserReporteesSearchResponse extends OIMDBStdSearchResponse {
	private final static String classname = "oracle.iam.userrole.providers.oimdb.OIMDBUserReporteesSearchResponse";
	protected String name = null;
	int userMemberPropIdx = 0;
	int userMembersSize = 0;
	/**
	 * a nested search may reach the same user more than once. we need to
	 * ensure that we have unique identities
	 */
	HashSet<String> processedUserDN = new HashSet<String>();
	List<String> userMembersList = new ArrayList<String>();
	/**
	 * members that has to be processed further for searching for nested
	 * members
	 */
	ArrayList<String> dnUserList = new ArrayList<String>();

	boolean hasNextInvoked = false;
	boolean hasNextStatus = false;
	Identity nextIdentity = null;
	/**
	 * Indicates whether it is an direct or indirect search Request
	 */
	boolean nested = false;
	private boolean isNestedQuery = false;

	private int userCurIdx = 0;

	public OIMDBUserReporteesSearchResponse(OIMDBIdentityStore store,
			String name, boolean nested) throws IMException {
		super(store, null);
		store.factory.logr.entering(classname,
				"OIMDBUserReporteesSearchResponse(store, name, nested) nested : "
						+ nested + " name : "
						+ name);
		this.name = name;
		this.nested = nested;

		try {
			getReportees(name);
			// This hasNext call prefetches the first identity. In nested mode it walks deeper
			// levels before giving up. The constructor throws ObjectNotFoundException only when
			// the whole search yields nothing.
			if (!hasNext()) {
				String mesg = "No Reportees found matching the criteria.";
				store.factory.logr.logp(Level.FINEST,classname,
						"OIMDBUserReporteesSearchResponse(store, name, nested)",
						mesg);
				throw new ObjectNotFoundException(mesg);
			}
		} finally {
			store.factory.logr.exiting(
					classname,
					"OIMDBUserReporteesSearchResponse(store, name, nested) nested : "
							+ nested + " name : "
							+ name);
		}
	}

	private boolean getReportees(String userName) throws IMException {
		final String imeth = "getReportees(roleName)";
		store.factory.logr.entering(classname, imeth);
		boolean cleanup = true;
		List<Object> parameterValues = new ArrayList<Object>();
		parameterValues.add(userName);
		boolean hasMembers = false;
		try {
			conn = store.acquireConnection();
			store.factory.logr.logp(Level.FINE, classname,
					"getReportees(userName)", "\nuserName : " + userName);
			createSearchQuery();

			OIMDBSearchFilterUtil.bindParameterValues(userPreparedStatement,
					parameterValues);
			userResultSet = userPreparedStatement.executeQuery();
			// last() returns false on an empty result. With rows, getRow() on the last row is the
			// row count, e.g. 3 rows give userMembersSize 3.
			if (userResultSet.last()) {
				/**
				 * Set the current size of ResultSet. userMembersSize is used to
				 * check the availability of members. We need to reach the ends
				 * if userMemberPropIdx becomes equal to userMembersSize
				 * resultSet.getRow() gives the current row number where cursor
				 * is pointing
				 */
				userMembersSize = userResultSet.getRow();
				/**
				 * Move the cursor back to before the first row so that during
				 * the extraction of members from ResultSet, we shall start
				 * properly from the first row.
				 */
				userResultSet.beforeFirst();

				// collect the user keys of the obtained members
				while (userResultSet.next()) {
					// Column 2 is USR_KEY, given the column order in getUserSelectedColumnNames.
					// Reordering those columns changes what gets queued for nested searches.
					userMembersList.add(userResultSet.getString(2));
				}
				userResultSet.beforeFirst();
				hasMembers = true;
				store.factory.logr.logp(Level.FINE, classname,
						"getReportees(userName)", "userMembersSize : "
								+ userMembersSize + "\nuserMembersList : "
								+ userMembersList);
			} else {
				/**
				 * since, there are not records, get the resources used closed.
				 */
				store.factory
						.logr.logp(
								Level.FINE,
								classname,
								"getReportees(userName)",
								"No Results Obtained from Reportees Execution, hence closing the User Resources.");
				closeUserResources();
				closeConnectionResources();
			}
			// Reached only without an SQLException. With members found, the statement and
			// connection stay open for iteration. The empty case was already closed above, so the
			// finally block must not close again.
			cleanup = false;
		} catch (SQLException e) {

			store.factory.logr.logp(Level.FINEST, classname,
					"getReportees(userName)", e.getMessage(), e);
			throw new OperationFailureException(e);
		} finally {
			if (cleanup) {
				closeUserResources();
				closeConnectionResources();
			}
			store.factory.logr.exiting(classname, "getReportees(userName)");
		}

		return hasMembers;
	}

	private String getUserSelectedColumnNames() {
		String usrColumns = " USR_LOGIN, USR_KEY, USR_FIRST_NAME, USR_LAST_NAME, "
				+ " USR_MIDDLE_NAME, USR_EMAIL, USR_LOCALE, USR_DISPLAY_NAME ";
		return usrColumns;
	}

	@Override
	public boolean hasNext() throws IMException {
		if (closed) {
			store.factory.logr.logp(Level.FINEST, classname, "hasNext()",
					"response is already closed ");
			return false;
		}
		// Repeated hasNext calls return the cached status without fetching again. Only next()
		// clears the flag, which allows the following prefetch.
		if (hasNextInvoked) {
			store.factory.logr
					.logp(Level.FINEST, classname, "hasNext()",
							"hasNext is already invoked hence returning hasNextStatus : "
									+ hasNextStatus);
			return hasNextStatus;
		}
		hasNextInvoked = true;

		hasNextStatus = hasMoreIdentities();
		if (hasNextStatus) {
			nextIdentity = fetchNextIdentity();
			/**
			 * next identity may turn out to be null even though hasNextStatus
			 * was true, in which case there are no further results
			 */
			if (nextIdentity == null)
				hasNextStatus = false;
		}
		/* release all resources if no more identities */
		if (!hasNextStatus) {
			close();
			store.factory.logr
					.logp(Level.FINEST, classname, "hasNext()",
							"Response completed !!. All members obtained.");

		} else
			store.factory.logr.logp(Level.FINEST, classname, "hasNext()",
					"Next result available");
		return hasNextStatus;
	}

	private boolean hasMoreIdentities() throws IMException {
		boolean hasnext = false;

		// A direct search ends here. A nested search continues only once the current level's
		// members are used up.
		hasnext = (userMemberPropIdx < userMembersSize);

		/* if its a nested search, check if there are more identities */
		if (nested && !hasnext) {
			/*
			 * there are no further members for the current user. Release all
			 * the used resources and reset the users members list and their
			 * list size before performing next search.
			 */
			userMembersList.clear();
			userMemberPropIdx = 0;
			userMembersSize = 0;
			closeUserResources();
			closeConnectionResources();

			/**
			 * checking for users in the queue. (These users are those for which
			 * we have to check whether they have reportees)
			 */
			int size = dnUserList.size();
			// Must be set before the queued searches run. Queued entries are USR_KEY values taken
			// from column 2, so createSearchQuery has to switch from the login-based query to the
			// manager-key query.
			isNestedQuery = true;
			// Breadth-first walk of the queue. Users with no reportees are skipped until one
			// yields rows or the queue runs out. userCurIdx is never reset, so each queued user is
			// searched once.
			while (hasnext == false && (userCurIdx < size)) {
				String userName = dnUserList.get(userCurIdx++);
				store.factory
						.logr.logp(
								Level.FINEST,
								classname,
								"hasMoreIdentities()",
								"Nested members: Current search over. Getting further reportees indirectly.");
				hasnext = getReportees(userName);
				String status = hasnext?"has reportees":"has no reportees";
				store.factory.logr.logp(Level.FINEST, classname,
						"hasMoreIdentities()", "search status: Given User : " + userName+" - "+status);
			}
		}
		store.factory.logr.logp(Level.FINEST, classname, "hasMoreIdentities()",
				"hasnext available ? : " + hasnext);
		return hasnext;
	}

	private Identity fetchNextIdentity() throws IMException {
		Identity identity = null;
		while (hasMoreIdentities()) {
			try {
				String memberDN = null;
				String userName = null;
				/* get the first user member from the list */
				if (userMemberPropIdx < userMembersSize) {
					memberDN = userMembersList.get(userMemberPropIdx++);
					if (nested) {
						store.factory
								.logr.logp(
										Level.FINEST,
										classname,
										"fetchNextIdentity()",
										"Nested members: Checking for duplicates: whether this Userhave already been searched/scheduled for search: "
												+ memberDN);

						// The list index and the result set cursor advance in lockstep. Every
						// member consumed from the list must also move the cursor by one row, or
						// later rows pair with the wrong key.
						if (!processedUserDN.add(memberDN)) {
							/* since this is a duplicate */
							store.factory.logr.logp(Level.FINEST,
									classname, "fetchNextIdentity()",
									"Duplicate User : " + memberDN);
							// keep the cursor aligned with the member list
							userResultSet.next();
							continue;
						}
						/**
						 * got the new user who was not evaluated/searched
						 * before. Add it to the queue so that we search for
						 * reportees for it.
						 */
						store.factory.logr.logp(Level.FINEST,
								classname, "fetchNextIdentity()",
								"Adding to queue in order to search for its direct reportees");
						dnUserList.add(memberDN);
					}

					// Reads the row matching the list entry just taken. If the cursor is
					// exhausted, identity stays null and hasNext reports no further results.
					if (userResultSet.next()) {
						// get the user attributes and create user object
						userName = userResultSet.getString(NAME);
						OIMDBPropertySet oimdbPset = new OIMDBPropertySet(
								store, true, userResultSet);

						store.factory.logr
								.logp(Level.FINE, classname,
										"fetchNextIdentity()",
										"Preparing User from the obtained name : "
												+ userName);
						identity = new OIMDBUser(store, userName, oimdbPset);
					}
				}

			} catch (Exception ne) {
				store.factory.logr.logp(Level.FINEST, classname,
						"fetchNextIdentity()", ne.getMessage(), ne);
				if (ne instanceof IMException)
					throw (IMException) ne;
				throw new OperationFailureException(ne);
			}
			break;
		}
		return identity;
	}

	@Override
	public Identity next() throws IMException {
		if (closed) {
			store.factory.logr.logp(Level.FINE, classname, "next()",
					"No more results Available.");
			throw new OperationFailureException("No more results");
		}
		if (!hasNextInvoked)
			hasNext();
		if (!hasNextStatus) {
			store.factory.logr.logp(Level.FINEST, classname, "next()",
					"No results left !!");
			throw new OperationFailureException("No such element");
		}
		// Clearing the flag makes the next hasNext fetch a new identity instead of returning this
		// one again.
		hasNextInvoked = false;
		return nextIdentity;
	}

	@Override
	public void createSearchQuery() throws SQLException {
		StringBuilder searchQuery = new StringBuilder();
		searchQuery.append("SELECT ").append(getUserSelectedColumnNames());
		if (isNestedQuery)
		{
			// Binds a USR_KEY directly, one queued reportee per execution.
			searchQuery.append(" FROM USR WHERE USR_MANAGER_KEY = ?");
		}
		else
		{
			// The top-level search matches the login case-insensitively and resolves its USR_KEY
			// through the subquery. Both the manager and the reportees are filtered by
			// userSelectionCriteria.
			searchQuery
				.append(" FROM USR WHERE USR_MANAGER_KEY IN ")
				.append("( SELECT USR_KEY FROM USR WHERE UPPER(USR_LOGIN) = UPPER(?)")
				.append(" AND ").append(userSelectionCriteria())
				.append(" ) ");
		}
		searchQuery
				.append(" AND ").append(userSelectionCriteria());
		// A scrollable cursor is required because getReportees calls last() to count rows and
		// beforeFirst() to rewind twice. A forward-only cursor would fail there.
		userPreparedStatement = this.conn.prepareStatement(
				searchQuery.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
	}
}
