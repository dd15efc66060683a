package oracle.iam.userrole.providers.oimdb;

import java.util.logging.Level;

import oracle.security.idm.IMException;

/**
 * OIMDBUserPrincipal implements the <code>Principal</code> interface for the
 * OIMDBStore. The principal is named after the login of its parent user.
 */
public class OIMDBUserPrincipal implements OIMDBPrincipal
{
  /** Class Name of the class */
  private static final String classname = 
                             "oracle.iam.userrole.providers.oimdb."+
                             "OIMDBUserPrincipal";
  /** Name of the Principal */
  private String name = null;
  /** The parent OIMDBUser to which it is associated. */
  private OIMDBUser parentUser = null;

  /**
   * constructor
   * @param parentUser OIMDBUser
   */
  public OIMDBUserPrincipal (OIMDBUser parentUser)
  {
    // parentUser must be non-null and already hold its store, since the logger is reached through
    // it.
    parentUser.store.factory.logr.entering(classname,
                            "OIMDBUserPrincipal (OIMDBUser parentUser)");
    try 
    {
      this.parentUser = parentUser;
      this.name = parentUser.getName();
    }
    catch (IMException ime)
    {
      // If the name cannot be read, it stays null; the finally block still logs the exit.
      return;
    }
    finally
    {
      parentUser.store.factory.logr.exiting(classname,
                                     "OIMDBUserPrincipal (OIMDBUser parentUser)");
    }
  }

  /**
   * Compares this principal to the specified object. Returns true if the object 
   * passed in matches, false otherwise.
   * @param other the object to compare this principal group to.
   * @return true if the principal passed in is the same as that encapsulated by
   * this user Principal and false otherwise.
   */
  @Override
  public boolean equals (Object other)
  {
    if (this == other) 
    {
      return true;
    }
    // An exact class match is required, so a subclass instance is never equal to this one.
    if ((other == null) || (other.getClass() != getClass())) 
    {
      return false;
    }
    else 
    {
      OIMDBUserPrincipal otherPpal = (OIMDBUserPrincipal) other;
      // Only the names are compared; two principals with the same login are equal even if their
      // parent users differ.
      boolean isEquals = name.equals(otherPpal.getName());
      this.parentUser.store.factory.logr.logp(Level.FINE, classname,
                                              "equals(Object other)",
                                              "is Equals : "+isEquals);
      return isEquals;
    }
  }

  /**
   * Return the name of the user.
   * @return name of the user
   */
  @Override
  public String getName() 
  {
    return name;
  }

  /**
   * Return the name as a printable String output.
   * @return Name as a printable String
   */
  @Override
  public String toString() 
  {
    return "[OIMDBUserPrincipal]: " + name;
  }

  /**
   * Return a hash code representation of the principal.
   * @return int representing HashCode
   */
  @Override
  public int hashCode() 
  {
    // The hash comes from the prefixed name, e.g. "jdoe" hashes "[OIMDBUserPrincipal]: jdoe", so
    // equal names give equal hashes as equals() requires.
    return toString().hashCode();
  }
}
