/*
 * Lists the roles granted to a named role, or to a user login when isRole is false, and with
 * nested set keeps following role-to-role grants breadth first. getDirectRelatives runs one SQL
 * lookup, copies the matching names into a member list and leaves a scrollable result set before
 * its first row; fetchNextIdentity walks that list and the result set in step, building one
 * OIMDBRole per row. When the current lists run out, hasMoreIdentities takes the next queued role
 * and runs another lookup. hasNext prefetches one identity and next hands it out, calling hasNext
 * itself when the caller has not.
 */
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

public class OIMDBGrantedRolesSearchResponse extends OIMDBStdSearchResponse {

	private static final String classname = "oracle.iam.userrole.providers.oimdb.OIMDBGrantedRolesSearchResponse";
	protected String name = null;
	protected boolean isRole = true;
	int numsubfilters = 0;
	int curIdx = 0;
	/**
	 * Head of the dnGroupList queue: the index of the next queued role whose own grants are still
	 * to be looked up; it only grows.
	 */
	int groupCurIdx = 0;
	int userCurIdx = 0;
	/**
	 * Counts the names already taken from groupMembersList, which equals the rows the group cursor
	 * has passed; reaching groupMembersSize means the current lookup is used up.
	 */
	int groupMemberPropIdx = 0;
	int userMemberPropIdx = 0;
	int groupMembersSize = 0;
	int userMembersSize = 0;
	HashSet<String> processedDN = new HashSet<String>();
	/**
	 * Holds names already returned or queued in this search; a failed add marks a duplicate, so a
	 * role reached by two paths, or through a grant cycle, is not returned or expanded twice.
	 */
	HashSet<String> processedGroupDN = new HashSet<String>();
	List<String> groupMembersList = new ArrayList<String>();
	List<String> userMembersList = new ArrayList<String>();
	ArrayList<String> dnlist = new ArrayList<String>();
	/**
	 * Queue of role names whose own grants are looked up when nested; fetchNextIdentity appends to
	 * it and hasMoreIdentities reads it from groupCurIdx onward.
	 */
	ArrayList<String> dnGroupList = new ArrayList<String>();
	/**
	 * One-item lookahead: while hasNextInvoked is set, nextIdentity and hasNextStatus hold the
	 * result of the last hasNext, and next clears the flag again.
	 */
	boolean hasNextInvoked = false;
	boolean hasNextStatus = false;
	Identity nextIdentity = null;
	boolean nested = false;

	public OIMDBGrantedRolesSearchResponse(OIMDBIdentityStore store,
			String name, boolean nested, boolean isRole) throws IMException {
		super(store, null);
		store.factory.logr.entering(classname,
				"OIMDBGrantedRolesSearchResponse(store, name, nested, isRole) nested : "
						+ nested + " name : " + name + " isRole : " + isRole);
		this.name = name;
		this.nested = nested;
		this.isRole = isRole;
		try {
			getDirectRelatives(name);
			// This hasNext prefetches the first identity; because hasNextInvoked stays set, the
			// caller's first next returns that same identity instead of skipping it.
			if (!hasNext()) {
				String mesg = "No role found matching the criteria.";
				store.factory.logr.logp(Level.FINEST, classname,
						"OIMDBGrantedRolesSearchResponse(store, name, nested, isRole)",
						mesg);
				throw new ObjectNotFoundException(mesg);
			}
		} finally {
			store.factory
					.logr
					.exiting(
							classname,
							"OIMDBGrantedRolesSearchResponse(store, name, nested, isRole) nested : "
									+ nested + " name : " + name + " isRole : "
									+ isRole);
		}
	}

	private boolean getDirectRelatives(String roleName) throws IMException {
		store.factory.logr.entering(classname,
				"getDirectRelatives(roleName)");
		// Stays true only if an exception leaves the try block early, in which case the finally
		// block closes everything.
		boolean cleanup = true;
		String groupSearchQuery = null;
		String userSearchQuery = null;
		boolean hasMembers = false;
		try {
			conn = store.acquireConnection();
			if (isRole) {
				groupSearchQuery = createGroupSearchQuery();
				store.factory.logr.logp(Level.FINE, classname,
						"getDirectRelatives() is Role is true",
						"groupSearchQuery: " + groupSearchQuery
								+ "\n roleName : " + roleName);
				groupPreparedStatement = conn.prepareStatement(
						groupSearchQuery,
						ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				groupPreparedStatement.setString(1, roleName);
				groupResultSet = groupPreparedStatement.executeQuery();
				// last() plus getRow() gives the row count, e.g. three granted roles leave the
				// cursor on row 3 so groupMembersSize is 3; beforeFirst then rewinds it to read
				// the names.
				if (groupResultSet.last()) {
					groupMembersSize = groupResultSet.getRow();
					groupResultSet.beforeFirst();
					while (groupResultSet.next()) {
						groupMembersList.add(groupResultSet.getString(1));
					}
					// Rewinds again so the first next() in fetchNextIdentity lands on the row
					// matching index zero of groupMembersList.
					groupResultSet.beforeFirst();
					hasMembers = true;
					store.factory.logr.logp(Level.FINE, classname,
							"getDirectRelatives()", "groupMembersSize : "
									+ groupMembersSize + "\ngroupMembersList : "
									+ groupMembersList);
				} else {
					store.factory
							.logr
							.logp(Level.FINE, classname,
									"getDirectRelatives()",
									"No Results Obtained from groupSearch Execution, hence closing the Group Resources.");
					// An empty result releases the statement and connection at once, since
					// hasMembers stays false and no cursor will be read.
					closeGroupResources();
					closeConnectionResources();
				}
			} else {
				userSearchQuery = createUserSearchQuery();
				store.factory.logr.logp(Level.FINE, classname,
						"getDirectRelatives() is Role is false",
						"userSearchQuery: " + userSearchQuery
								+ "\n userName : " + roleName);
				userPreparedStatement = conn
						.prepareStatement(userSearchQuery,
								ResultSet.TYPE_SCROLL_SENSITIVE,
								ResultSet.CONCUR_READ_ONLY);
				userPreparedStatement.setString(1, roleName);
				userResultSet = userPreparedStatement.executeQuery();
				if (userResultSet.last()) {
					userMembersSize = userResultSet.getRow();
					userResultSet.beforeFirst();
					while (userResultSet.next()) {
						userMembersList.add(userResultSet.getString(1));
					}
					userResultSet.beforeFirst();
					hasMembers = true;
					store.factory.logr.logp(Level.FINE, classname,
							"getDirectRelatives()", "userMembersSize : "
									+ userMembersSize + "\nuserMembersList : "
									+ userMembersList);
				} else {
					closeUserResources();
					closeConnectionResources();
				}
				// Only the first lookup can be by user login; every later nested lookup passes a
				// role name from dnGroupList, so from here on the role-to-role query is used.
				isRole = true;
			}
			// Reached for empty and non-empty results alike, so the finally block leaves open
			// resources in place for fetchNextIdentity.
			cleanup = false;

		} catch (SQLException e) {
			store.factory.logr.logp(Level.FINEST, classname,
					"getDirectRelatives()", e.getMessage(), e);
			throw new OperationFailureException(e);
		} finally {
			if (cleanup)
				close();
			store.factory.logr.exiting(classname,
					"getDirectRelatives(roleName)");
		}
		return hasMembers;
	}

	private String createGroupSearchQuery() {
		StringBuffer searchQuery = new StringBuffer();
		// A case-insensitive match on UGP_NAME finds the named role's key, GPG rows holding that
		// key in GPG_UGP_KEY yield the related UGP_KEY values, and the outer select returns name,
		// key and display name of each; the one placeholder is bound in getDirectRelatives.
		searchQuery
				.append("SELECT ")
				.append(getGroupSelectedColumnNames())
				.append(" FROM UGP WHERE UGP_KEY IN ")
				.append("(SELECT UGP_KEY FROM GPG WHERE GPG_UGP_KEY IN ")
				.append(
						"( SELECT UGP_KEY FROM UGP WHERE UPPER(UGP_NAME) = UPPER(?")
				.append(" )))");
		return searchQuery.toString();
	}

	private String getGroupSelectedColumnNames() {
		return " UGP_NAME, UGP_KEY, UGP_DISPLAY_NAME ";
	}

	public String createUserSearchQuery() {
		StringBuffer searchQuery = new StringBuffer();
		// Same columns, but the keys come from USG rows of the user whose USR_LOGIN matches the
		// placeholder case-insensitively.
		searchQuery
				.append("SELECT ")
				.append(getGroupSelectedColumnNames())
				.append(" FROM UGP WHERE UGP_KEY IN ")
				.append("(SELECT UGP_KEY FROM USG WHERE USR_KEY IN ")
				.append(
						"( SELECT USR_KEY FROM USR WHERE UPPER(USR_LOGIN) = UPPER(?")
				.append(" )))");
		return searchQuery.toString();
	}

	public void createSearchQuery() throws SQLException {
	}

	public String fetchAllGrantesRoles() {

		return "";
	}

	public boolean hasNext() throws IMException {

		if (closed) {
			store.factory
					.logr
					.logp(Level.FINEST, classname,
							"hasNext()",
							"response is already closed ");
			return false;
		}
		if (this.hasNextInvoked)
			{
			store.factory
				.logr
				.logp(Level.FINEST, classname,
						"hasNext()",
						"hasNext is already invoked hence returning hasNextStatus : "
								+ this.hasNextStatus);
			return this.hasNextStatus;
			}
		// Set before fetching so repeated hasNext calls return the cached status without moving
		// the cursor.
		this.hasNextInvoked = true;
		this.hasNextStatus = this.hasMoreIdentities();
		if (this.hasNextStatus) {
			// A null identity means the remaining rows were duplicates or the cursor had no row
			// left, so the search is reported as finished.
			if ((this.nextIdentity = fetchNextIdentity()) == null) {
				this.hasNextStatus = false;
			}
		}
		if (!this.hasNextStatus) {
			store.factory
					.logr
					.logp(Level.FINEST, classname,
							"hasNext()",
							"Response completed !!. All members obtained.");
			// An exhausted search is closed as soon as that is known rather than left to the
			// caller.
			this.close();
		} else {
			store.factory
					.logr
					.logp(Level.FINEST, classname,
							"hasNext()",
							"Next result available");
		}
		return this.hasNextStatus;

	}

	private boolean hasMoreIdentities() throws IMException {
		boolean hasnext = false;

		hasnext = groupMemberPropIdx < groupMembersSize
				|| userMemberPropIdx < userMembersSize;
		// Without nested, running out of the current lists ends the search; with nested, the old
		// lookup's group, user and connection resources are closed before the next lookup reuses
		// those fields.
		if (this.nested && !hasnext) {
			store.factory
					.logr
					.logp(Level.FINEST, classname,
							"hasMoreIdentities()",
							"Release all the used resources and reset the groups/users members list and their list size before performing next search.");
			groupMembersList.clear();
			groupMemberPropIdx = 0;
			groupMembersSize = 0;
			userMembersList.clear();
			userMemberPropIdx = 0;
			userMembersSize = 0;
			closeGroupResources();
			closeUserResources();
			closeConnectionResources();
			int size = dnGroupList.size();
			// Expands queued roles in order until one has grants, e.g. with queue [A, B] and A
			// granting nothing, A is passed over and B's grants become the current lists;
			// groupCurIdx keeps its place across calls.
			while (groupCurIdx < size && !hasnext) {

				// Scan the queued roles for further (indirect) relations
				String roleName = dnGroupList.get(groupCurIdx++);
				store.factory
						.logr
						.logp(Level.FINEST, classname,
								"hasMoreIdentities()",
								"Nested members: Current search over. Getting further role members indirectly.");
				hasnext = getDirectRelatives(roleName);
				String status = hasnext ? "has relations"
						: "has no relations";
				store.factory.logr.logp(Level.FINEST, classname,
						"hasMoreIdentities()",
						"search status: Given DN : " + roleName + " - "
								+ status);
			}
		}
		return hasnext;
	}

	private Identity fetchNextIdentity() throws IMException {

		Identity identity = null;

		// Each pass consumes one list entry; the loop repeats only after a duplicate, and each
		// hasMoreIdentities check may load the next queued role's grants.
		while (hasMoreIdentities()) {

			try {
				String memberDN = null;
				String roleName = null;
				if (groupMemberPropIdx < groupMembersSize) {
					memberDN = groupMembersList.get(groupMemberPropIdx++);
					if (this.nested) {
						// Check if DN already exists : scanned
						store.factory
								.logr
								.logp(Level.FINEST, classname,
										"fetchNextIdentity()",
										"Nested members: Checking for duplicates: whether this Group's direct members have already been searched/scheduled for search: "
												+ memberDN);
						// Example: R grants A and B, and A grants B and C. After A and B are
						// returned and queued, A's lookup lists [B, C]; B fails the add and is
						// skipped, C is returned and queued.
						if (!processedGroupDN.add(memberDN)) {
							store.factory
									.logr
									.logp(Level.FINEST, classname,
											"fetchNextIdentity()",
											"Duplicate DN : " + memberDN);
							// keep the cursor aligned with the member list
							groupResultSet.next();
							continue;
						}
						store.factory
								.logr
								.logp(Level.FINEST, classname,
										"fetchNextIdentity()",
										"Adding the group to queue in order to search for direct members");
						dnGroupList.add(memberDN);
						// End Check
					}
					// The cursor moves only here, one row per consumed list entry, so the row read
					// matches memberDN.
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
				} else if (userMemberPropIdx < userMembersSize) {
					memberDN = userMembersList.get(userMemberPropIdx++);
					store.factory
							.logr
							.logp(Level.FINEST, classname,
									"fetchNextIdentity()",
									"Nested members: Checking for duplicates: whether this DN's direct members have already been searched/scheduled for search: "
											+ memberDN);
					// Unlike the group branch, names from a user lookup are checked against
					// processedGroupDN whether or not nested is set, and the name is queued after
					// the role is built.
					if (!processedGroupDN.add(memberDN)) {
						store.factory
								.logr
								.logp(Level.FINEST, classname,
										"fetchNextIdentity()",
										"Duplicate DN : " + memberDN);
						// keep the cursor aligned with the member list
						userResultSet.next();
						continue;
					}
					if (userResultSet.next()) {
						roleName = userResultSet.getString(ROLE_NAME);
						OIMDBPropertySet oimdbPset = new OIMDBPropertySet(
								store, false, userResultSet);
						store.factory.logr.logp(Level.FINE, classname,
								"fetchNextIdentity()",
								"Preparing Group from the obtained name : "
										+ roleName);
						identity = new OIMDBRole(store, roleName, oimdbPset);
					}
					store.factory.logr.logp(Level.FINEST, classname,
							"fetchNextIdentity()",
							"Adding the group to queue in order to search for direct members");
					dnGroupList.add(memberDN);
				}
				// Leaves after the first non-duplicate entry; identity stays null if the cursor
				// had no row to read.
				break;
			} catch (Exception ne) {
				store.factory.logr.logp(Level.FINEST, classname,
						"fetchNextIdentity()", ne.getMessage(), ne);
				// An IMException passes through unchanged; any other failure, SQL errors included,
				// is wrapped in OperationFailureException.
				if (ne instanceof IMException)
					throw (IMException) ne;
				else
					throw new OperationFailureException(ne);
			}
		}
		return identity;
	}

	public Identity next() throws IMException {

		if (closed) {
			store.factory
					.logr
					.logp(Level.FINE, classname,
							"next()",
							"No more results Available.");
			throw new OperationFailureException("No more results");
		}
		// Lets callers use next without hasNext; the prefetch then supplies the identity.
		if (!this.hasNextInvoked)
			hasNext();
		if (!this.hasNextStatus) {
			store.factory
					.logr
					.logp(Level.FINEST, classname,
							"next()",
							"No results left !!");
			throw new OperationFailureException("No such element");
		}
		// Clearing the flag makes the following hasNext fetch a new identity instead of repeating
		// this one.
		this.hasNextInvoked = false;
		return this.nextIdentity;

	}

}
