/*
 * Lists the members of one role from the identity database, as an iterator over roles and users,
 * and can optionally follow member roles further down. getDirectRelatives runs two scrollable
 * queries, one for member roles and one for member users. It copies each row's first column into a
 * name list and keeps both result sets open for later reads. hasNext fetches one identity ahead
 * through fetchNextIdentity, which moves each name list and its result set in step, taking roles
 * before users. In nested mode each new member role is queued, and hasMoreIdentities searches the
 * queue once the current lists run out.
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

public class OIMDBRoleMembersSearchResponse extends OIMDBStdSearchResponse {
	private static final String classname = "oracle.iam.userrole.providers.oimdb.OIMDBRoleMembersSearchResponse";
	
	protected SearchFilter user_filter = null;
	protected SearchFilter role_filter = null;
	protected String name = null;
	boolean isRole = true;
	int numsubfilters = 0;

	/**
	 * groupCurIdx is the next position to search in dnGroupList. The PropIdx pair are read
	 * positions in the two name lists and move in step with their result set cursors. The Size
	 * pair hold the row counts from the latest search.
	 */
	int curIdx = 0, groupCurIdx = 0, userCurIdx = 0, groupMemberPropIdx = 0, userMemberPropIdx = 0, groupMembersSize = 0, userMembersSize = 0;
	
	HashSet<String> processedDN = new HashSet<String>();
	/**
	 * Names already seen. A repeated member role is queued only once in nested mode, and a user
	 * reached through several roles is returned once. These sets are never cleared, so they hold
	 * across nested searches.
	 */
	HashSet<String> processedGroupDN = new HashSet<String>();
	HashSet<String> processedUserDN = new HashSet<String>();

	List<String> groupMembersList = new ArrayList<String>();
	List<String> userMembersList = new ArrayList<String>();

	ArrayList<String> dnlist = new ArrayList<String>();
	/**
	 * Queue of member roles whose own members are still to be searched in nested mode. It only
	 * grows, and groupCurIdx marks how far it has been consumed.
	 */
	ArrayList<String> dnGroupList = new ArrayList<String>();

	/**
	 * These three fields cache a one-ahead lookup, so repeated hasNext calls do not consume rows.
	 */
	boolean hasNextInvoked = false;
	boolean hasNextStatus = false;
	Identity nextIdentity = null;

	boolean nested = false;

	public OIMDBRoleMembersSearchResponse(OIMDBIdentityStore store, String name, SearchFilter user_filter, SearchFilter role_filter, boolean nested) throws IMException {
		super(store, null);
		
		this.store.factory.logr.entering(classname, "OIMDBRoleMembersSearchResponse(store, name, user_filter, role_filter, nested) nested : "
				+ nested + " name : " + name + " user_filter : " + OIMDBSearchFilterUtil.getLoggableQueryString(user_filter) 
				+ " role_filter : " + OIMDBSearchFilterUtil.getLoggableQueryString(role_filter));
		
		this.name = name;
		this.user_filter = user_filter;
		this.role_filter = role_filter;
		this.nested = nested;

		try {

			// The lookahead in hasNext decides whether anything matched. A role with no members,
			// or whose members are all filtered out, makes construction fail with
			// ObjectNotFoundException.
			getDirectRelatives(name);

			if (!hasNext()) {
				String mesg = "No Relations found matching the criteria.";

				this.store.factory.logr.logp(Level.FINEST, classname, "OIMDBRoleMembersSearchResponse(store, name, user_filter, role_filter, nested)", mesg);
				
				throw new ObjectNotFoundException(mesg);
			}

		} finally {
			this.store.factory.logr.exiting(classname, "OIMDBRoleMembersSearchResponse(store, name, user_filter, role_filter, nested) nested : "
					+ nested + " name : " + name + " user_filter : " + OIMDBSearchFilterUtil.getLoggableQueryString(user_filter) 
					+ " role_filter : " + OIMDBSearchFilterUtil.getLoggableQueryString(role_filter));
		}

	}


	private boolean getDirectRelatives(String roleName)throws IMException {
		store.factory.logr.entering(classname, "getDirectRelatives(roleName)");
		// cleanup stays true unless the try block completes, so close() in finally releases
		// statements and the connection when a SQLException or any other failure escapes.
		boolean cleanup = true;
		List<Object> parameterValues = new ArrayList<Object>();
		// The role name fills the placeholder in the inner UGP_NAME subquery. Filter values are
		// appended after it because the filter text follows that placeholder in the query.
		parameterValues.add(roleName);
		String groupSearchQuery = createGroupSearchQuery();
		String userSearchQuery = createUserSearchQuery();
		boolean hasMembers = false;
		try {
			conn = store.acquireConnection();

			store.factory.logr.logp(Level.FINE, classname, "getDirectRelatives()", "groupSearchQuery: " + groupSearchQuery + "\nroleName : " + roleName);
			groupPreparedStatement = conn.prepareStatement(groupSearchQuery, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			if(role_filter != null) {
				parameterValues.addAll((List)((Map)role_filter.getNativeRepresentation()).get("ParameterValues"));
			}

			OIMDBSearchFilterUtil.bindParameterValues(groupPreparedStatement, parameterValues);

			groupResultSet = groupPreparedStatement.executeQuery();
			// last() moves to the final row so that getRow gives the count. For example, 3 rows
			// leave the cursor on row 3, so groupMembersSize becomes 3. A false result means there
			// are no rows. This relies on the scrollable type requested above.
			if(groupResultSet.last()) {
				this.groupMembersSize = groupResultSet.getRow();
				groupResultSet.beforeFirst();

				while(groupResultSet.next()) {
					groupMembersList.add(groupResultSet.getString(1));
				}

				// Rewinding again leaves the cursor before row 1, so each later next() in
				// fetchNextIdentity lines up with the groupMembersList entry at
				// groupMemberPropIdx.
				groupResultSet.beforeFirst();
				hasMembers = true;

				store.factory.logr.logp(Level.FINE, classname, "getDirectRelatives()", "groupMembersSize : " + groupMembersSize + 
						"\ngroupMembersList : " + groupMembersList);

			} else {
				store.factory.logr.logp(Level.FINE, classname, "getDirectRelatives()", "No Results Obtained from groupSearch Execution, hence closing the Group Resources.");
				closeGroupResources();
			}

			store.factory.logr.logp(Level.FINE, classname, "getDirectRelatives()", "userSearchQuery: " + userSearchQuery + "\nroleName : " + roleName);
			userPreparedStatement = conn.prepareStatement(userSearchQuery, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// The user query has its own placeholder sequence, so it starts again from the role
			// name alone.
			parameterValues = new ArrayList<Object>();
			parameterValues.add(roleName);
			
			if(user_filter != null) {
				parameterValues.addAll((List)((Map)user_filter.getNativeRepresentation()).get("ParameterValues"));
			}

			OIMDBSearchFilterUtil.bindParameterValues(userPreparedStatement, parameterValues);

			userResultSet = userPreparedStatement.executeQuery();
			if(userResultSet.last()) {
				this.userMembersSize =  userResultSet.getRow();
				userResultSet.beforeFirst();

				while(userResultSet.next()) {
					userMembersList.add(userResultSet.getString(1));
				}

				userResultSet.beforeFirst();
				hasMembers = true;

				store.factory.logr.logp(Level.FINE, classname, "getDirectRelatives()", "userMembersSize : " + userMembersSize + 
						"\nuserMembersList : " + userMembersList);
			} else {
				store.factory.logr.logp(Level.FINE, classname, "getDirectRelatives()", "No Results Obtained from userSearch Execution, hence closing the User Resources.");
				closeUserResources();

				// The connection is released only when the group search also found nothing,
				// because an open group result set still needs it.
				if(!hasMembers) {
					store.factory.logr.logp(Level.FINE, classname, "getDirectRelatives()", 
							"No members might have obtained from both the search, hence closing the ConnectionResources.");
					closeConnectionResources();
				}
			}

			cleanup = false;
		} catch (SQLException e) {
			store.factory.logr.logp(Level.FINEST, classname, "getDirectRelatives()", e.getMessage(), e);
			throw new OperationFailureException(e);
		} finally {
			if (cleanup)
				close();

			store.factory.logr.exiting(classname, "getDirectRelatives(roleName)");
		}
		return hasMembers;
	}


	private String createGroupSearchQuery() {
		StringBuffer searchQuery = new StringBuffer();

		//Select the role members of the given role
		searchQuery.append("SELECT ").append(getGroupSelectedColumnNames()) 
		.append(" FROM UGP WHERE UGP_KEY IN ").append("(SELECT GPG_UGP_KEY FROM GPG WHERE UGP_KEY = ")
		.append("( SELECT UGP_KEY FROM UGP WHERE UPPER(UGP_NAME) = UPPER(?)")
		.append(" ))");

		// The filter is appended as its string form, and getDirectRelatives binds that same
		// filter's ParameterValues, so the text and the values must come from one filter.
		if(role_filter != null) {
			//Select the role members with the given search filter
			searchQuery.append(" AND ");
			searchQuery.append(role_filter);
		}

		return searchQuery.toString();
	}

	private String getGroupSelectedColumnNames() {
		return " UGP_NAME, UGP_KEY, UGP_DISPLAY_NAME ";
	}

	/**
	 * Same shape as the group query but goes through the USG table, and userSelectionCriteria() is
	 * always ANDed in. The first selected column, USR_LOGIN, is what fills userMembersList.
	 */
	public String createUserSearchQuery() {
		StringBuffer searchQuery = new StringBuffer();
		//Select the User relationships of the given Role
		searchQuery.append("SELECT ").append(getUserSelectedColumnNames())
		.append(" FROM USR WHERE USR_KEY IN ").append("(SELECT USR_KEY FROM USG WHERE UGP_KEY = ").append("( SELECT UGP_KEY FROM UGP WHERE UPPER(UGP_NAME) = UPPER(?)")
		.append(" )) ").append(" AND ").append(userSelectionCriteria()); 

		if(user_filter != null) {
			//Select the User members with the given search filter
			searchQuery.append(" AND ");
			searchQuery.append(user_filter);
		}

		return searchQuery.toString();
	}

	private String getUserSelectedColumnNames() {
		return " USR_LOGIN, USR_KEY, USR_FIRST_NAME, USR_LAST_NAME,  USR_MIDDLE_NAME, USR_MANAGER_KEY, USR_MANAGER, USR_EMAIL, USR_LOCALE, USR_DISPLAY_NAME ";
	}

	/**
	 * Empty override, because queries are built for each searched role by getDirectRelatives
	 * instead.
	 */
	@Override
	public void createSearchQuery() throws SQLException {
	}

	@Override
	public boolean hasNext() throws IMException {

		if(closed) {
			this.store.factory.logr.logp(Level.FINEST, classname, "hasNext()", "response is already closed ");
			return false;
		}

		// Repeated calls return the cached status without advancing, until next() clears
		// hasNextInvoked.
		if(hasNextInvoked) {
			this.store.factory.logr.logp(Level.FINEST, classname, "hasNext()", "hasNext is already invoked hence returning hasNextStatus : " + hasNextStatus);
			return hasNextStatus;
		}

		hasNextInvoked = true;
		hasNextStatus = hasMoreIdentities();

		if(hasNextStatus) {
			nextIdentity = fetchNextIdentity();
			if(nextIdentity == null) {
				hasNextStatus = false;
			}
		}

		// Running out of results closes the response. After that, hasNext returns false and next()
		// throws.
		if(hasNextStatus == false) {
			close();
			this.store.factory.logr.logp(Level.FINEST, classname, "hasNext()", "Response completed !!. All members obtained.");
		}
		else {
			this.store.factory.logr.logp(Level.FINEST, classname, "hasNext()", "Next result available");
		}

		return hasNextStatus;
	}


	private boolean hasMoreIdentities() throws IMException {
		boolean hasnext = false;
		hasnext = (groupMemberPropIdx < groupMembersSize) || (userMemberPropIdx < userMembersSize);
		
		// When nested and the current lists are used up, the counters are reset and the previous
		// search's resources are closed before getDirectRelatives reopens them. Clearing the lists
		// matters because getDirectRelatives appends to them.
		if(nested && !hasnext) {
			store.factory.logr.logp(Level.FINEST, classname, "hasMoreIdentities()", 
					"Release all the used resources and reset the groups/users members list and their list size before performing next search.");

			this.groupMembersList.clear(); this.groupMemberPropIdx = this.groupMembersSize = 0;
			this.userMembersList.clear(); this.userMemberPropIdx = this.userMembersSize = 0;
			closeGroupResources(); closeUserResources(); closeConnectionResources();

			int size = dnGroupList.size();
			// Queued roles are searched in order until one has members, and empty ones are
			// skipped. For example, with queue [B, C], where B has no members and C has two users:
			// B returns false, C returns true, and groupCurIdx ends at 2.
			while(groupCurIdx < size && hasnext == false) {
				String roleName = dnGroupList.get(groupCurIdx++);
				store.factory.logr.logp(Level.FINEST, classname, "hasMoreIdentities()", "Nested members: Current search over. Getting further role members indirectly.");

				hasnext = getDirectRelatives(roleName);
				String status = hasnext ? "has relations" : "has no relations";

				store.factory.logr.logp(Level.FINEST, classname, "hasMoreIdentities()", "search status: Given DN : " + roleName + " - " + status);		
			}
		}

		store.factory.logr.logp(Level.FINEST, classname, "hasMoreIdentities()", "hasnext available ? : " + hasnext);
		return hasnext;
	}


	private Identity fetchNextIdentity() throws IMException {

		Identity identity = null;
		// The loop repeats only after a duplicate is skipped; otherwise the break ends it after
		// one step.
		while(hasMoreIdentities()) {
			try {
				String memberDN = null, roleName = null, userName = null;

				if(groupMemberPropIdx < groupMembersSize) {
					memberDN = groupMembersList.get(groupMemberPropIdx++);

					if(nested) {
						
						store.factory.logr.logp(Level.FINEST, classname, "fetchNextIdentity()", 
								"Nested members: Checking for duplicates: whether this DN's direct members have already been searched/scheduled for search: "+ memberDN);

						// add returns false for a name already seen. The row is still consumed so
						// the cursor stays paired with the list index.
						if(processedGroupDN.add(memberDN) == false) {
							store.factory.logr.logp(Level.FINEST, classname, "fetchNextIdentity()", "Duplicate DN : " + memberDN);
							// keep the cursor aligned with the member list
							groupResultSet.next();
							continue;
						}

						store.factory.logr.logp(Level.FINEST, classname, "fetchNextIdentity()", "Adding to queue in order to search for direct members");
						dnGroupList.add(memberDN);
					}

					// If the cursor has no row, identity stays null, and hasNext treats that as
					// the end of results.
					if(groupResultSet.next()) {
						roleName = groupResultSet.getString(ROLE_NAME);

						OIMDBPropertySet oimdbPset = new OIMDBPropertySet(store, false, groupResultSet);

						store.factory.logr.logp(Level.FINE, classname, "fetchNextIdentity()", "Preparing Group from the obtained name : " + roleName);
						identity = new OIMDBRole(store, roleName, oimdbPset);
					} 
				} else if(userMemberPropIdx < userMembersSize) {
					memberDN = userMembersList.get(userMemberPropIdx++);

					store.factory.logr.logp(Level.FINEST, classname, "fetchNextIdentity()", 
							"Nested members: Checking for duplicates: whether this DN's direct members have already been searched/scheduled for search: "+ memberDN);

					// Users are deduplicated in both modes, not only when nested.
					if(processedUserDN.add(memberDN) == false) {
						store.factory.logr.logp(Level.FINEST, classname, "fetchNextIdentity()", "Duplicate DN : " + memberDN);
						// keep the cursor aligned with the member list
						userResultSet.next();
						continue;
					}

					if(userResultSet.next()) {
						userName = userResultSet.getString(NAME);

						OIMDBPropertySet oimdbPset = new OIMDBPropertySet(store, true, userResultSet);

						store.factory.logr.logp(Level.FINE, classname, "fetchNextIdentity()", "Preparing User from the obtained name : " + userName);
						identity = new OIMDBUser(store, userName, oimdbPset);		
					}
				}

			} catch(Exception ne) {
				store.factory.logr.logp(Level.FINEST, classname, "fetchNextIdentity()", ne.getMessage(), ne);
				// IMExceptions pass through unchanged; anything else, including SQLException, is
				// wrapped in OperationFailureException.
				if(ne instanceof IMException)
					throw (IMException)ne;
				else
					throw new OperationFailureException(ne);
			}

			break;
		}

		return identity;
	}

	@Override
	public Identity next() throws IMException {
		if(closed) {
			this.store.factory.logr.logp(Level.FINE, classname, "next()", "No more results Available.");
			throw new OperationFailureException("No more results");
		}

		if(!hasNextInvoked) {
			hasNext();
		}

		if(!hasNextStatus) {
			this.store.factory.logr.logp(Level.FINEST, classname, "next()", "No results left !!");
			throw new OperationFailureException("No such element");
		}

		// Clearing the flag makes the next hasNext call fetch a fresh identity instead of
		// returning this one again.
		hasNextInvoked = false;

		return nextIdentity;
	}
}
