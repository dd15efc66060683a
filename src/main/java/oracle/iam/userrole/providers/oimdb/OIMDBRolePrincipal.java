/*
 * Wraps a role as a principal whose identity is the role's name, read once at construction. equals
 * compares names only between instances of exactly the same class. hashCode is derived from
 * toString, which embeds the name, so equal principals produce equal hashes.
 */
package oracle.iam.userrole.providers.oimdb;

import java.util.logging.Level;

import oracle.security.idm.IMException;

public class OIMDBRolePrincipal implements OIMDBPrincipal {
	private static String classname = "oracle.iam.userrole.providers.oimdb.OIMDBRolePrincipal";

	private String name = null;
	private OIMDBRole parentRole = null;

	public OIMDBRolePrincipal(OIMDBRole parentRole) {
		parentRole.store.factory.logr.entering(classname,
				"OIMDBRolePrincipal (OIMDBRole parentRole)");
		try {
			this.parentRole = parentRole;
			this.name = parentRole.getName();
		} catch (IMException ime) {
			return;
		} finally {
			parentRole.store.factory.logr.exiting(classname,
					"OIMDBRolePrincipal (OIMDBRole parentRole)");
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || other.getClass() != this.getClass())
			return false;
		OIMDBRolePrincipal otherPpal = (OIMDBRolePrincipal) other;
		// The parent role is not compared, so two principals for roles with the same name are
		// equal.
		boolean isEquals = name.equals(otherPpal.getName());

		parentRole.store.factory.logr.logp(Level.FINE, classname,
				"equals(Object other)", "is Equals : " + isEquals);
		return isEquals;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "[OIMDBRolePrincipal]: " + name;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

}
