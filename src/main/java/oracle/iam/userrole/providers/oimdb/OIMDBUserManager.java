/*
 * Authenticates users of the OIM database store through a JAAS login under the "xellerate"
 * configuration, then looks the user up in the store and returns it. Creating, dropping and
 * modifying users are reported as unsupported, and the matching calls throw
 * OperationNotSupportedException.
 */
package oracle.iam.userrole.providers.oimdb;

import java.security.Principal;
import java.sql.Connection;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.login.LoginContext;

import oracle.security.idm.AuthenticationException;
import oracle.security.idm.IMException;
import oracle.security.idm.OperationNotSupportedException;
import oracle.security.idm.PropertySet;
import oracle.security.idm.User;
import oracle.security.idm.UserProfile;
import oracle.security.idm.spi.AbstractUserManager;

/**
 * OIMDBUserManager implements the <code>UserManager</code> interface for the 
 * OIMDBStore.
 * <p>
 * Users are authenticated through a JAAS login; creating, dropping and
 * modifying users is not supported.
 * It inherits the <code> AbstractUserManager </code> class.
 */
public class OIMDBUserManager extends AbstractUserManager
{
  /** Classname **/
  private static String classname = 
          "oracle.iam.userrole.providers.oimdb.OIMDBUserManager";

  /** Pointer to the Owning OIMDBStore */
  protected OIMDBIdentityStore store = null;

  /** Connection associated with this object. */
  protected Connection conn = null;

  /**
   * Constructor
   * @param store an OIMDBIdentityStore
   */
  public OIMDBUserManager(OIMDBIdentityStore store) 
         throws IMException
  {
    this.store = store;
  }

  public User authenticateUser (String user_id, char[] passwd) 
              throws IMException 
  {
    store.factory.logr.entering(classname, "authenticateUser(user_id, passwd) ");

	User usr = null;
    LoginContext loginContext = null;
    try
    {
      store.factory.getStartTimeProperties();
      store.factory.logr.logp(Level.FINE, classname,
                              "authenticateUser(user_id, passwd)",
                              "Performing Jaas login(userid: " + user_id + ")");
      // The callback handler receives the user id and the password, copied into a String, with
      // null as its third argument.
      loginContext = new LoginContext("xellerate", new 
                OIMDBCallbackHandler(user_id, new String(passwd), null));
            
      // A failed login throws a non-IMException. The generic catch below turns it into the same
      // invalid username/password error that callers see.
      loginContext.login(); 
      Set<Principal> principals = 
            loginContext.getSubject().getPrincipals();
      store.factory.logr.logp(Level.FINE, classname,
                              "authenticateUser(user_id, passwd)",
                              "Jaas login successfull(Subject"+
                              " principals: "+ principals +")");
      // The user is looked up only after the JAAS login succeeds. The logging that follows
      // dereferences usr, so the lookup must return a user.
      usr = store.searchUser(user_id);
	  store.factory.logr.logp(Level.FINE, classname,
                              "authenticateUser(user_id, passwd)",
                              "User searched name :: " + usr.getName() + 
			                  "\n User UniqueName : " + usr.getUniqueName() +
			                  "\nuser UserName : " + usr.getUserProfile().getUserName() +
			                  "\nUser User ID : " + usr.getUserProfile().getUserID());
	  return usr;
    }
    catch (IMException e)
    {
      // IMExceptions from the store are rethrown as they are, so lookup failures keep their own
      // type and are not reported as bad credentials.
      throw e;
    }
    catch (Exception e)
    {
      store.factory.logr.logp(Level.FINE, classname,
                              "authenticateUser(user_id, passwd)",
                              "Exception occured while authenticating the user"+
                              " user_id : "+ user_id,e);
      // The cause is kept only in the FINE log. The caller gets one message for every failure, so
      // it cannot tell a wrong password from other errors.
      throw new AuthenticationException ("invalid username/password");
    }
    finally
    {
      store.factory.logr.exiting(classname, "authenticateUser(user_id, passwd) ");
    }
  }

  public User authenticateUser (User usr, char[] passwd) throws IMException {
      store.factory.logr.entering(classname, "authenticateUser(usr, passwd) ");
	  try 
	  {
		// A null user is rejected with the same message as a failed login.
		if (usr == null) 
		{
			throw new AuthenticationException ("invalid username/password");
		}
		// The check reuses the string-based login with the user's unique name, so the JAAS login
		// and the store lookup run again and a fresh User is returned.
		return authenticateUser(usr.getUniqueName(), passwd);
	  } finally {
		store.factory.logr.exiting(classname, "authenticateUser(usr, passwd) ");
	  }
 }


  public User createUser (String name, char[] password) throws IMException 
  {
    throw new OperationNotSupportedException ("createUser() operation not" +
                                              " supported !!");
  }

  public User createUser (String name, char[] password, 
                          PropertySet suppliedProps) throws IMException 
  {
    throw new OperationNotSupportedException ("createUser() operation not" + 
                                              " supported !!");
  }

  public void dropUser (User user) throws IMException 
  {
    throw new OperationNotSupportedException ("dropUser() operation not" + 
                                              " supported !!");
  }

  public void dropUser (UserProfile user) throws IMException 
  {
    throw new OperationNotSupportedException ("dropUser() operation not" + 
                                              " supported !!");
  }

  /**
   * These flags agree with the create, drop and modify methods, which all throw
   * OperationNotSupportedException.
   */
  public boolean isDropUserSupported () 
  {
    return false;
  }

  public boolean isCreateUserSupported () 
  {
    return false;
  }

  public boolean isModifyUserSupported () 
  {
    return false;
  }

}
