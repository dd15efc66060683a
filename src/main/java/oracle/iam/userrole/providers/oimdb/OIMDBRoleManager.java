/*
 * Exposes roles from an identity store as read-only: every create, drop, grant and revoke call
 * throws OperationNotSupportedException, and the three isXxxSupported flags report false. Lookup
 * and membership methods turn a role or user principal into a name plus an isRole flag, then
 * delegate to a granted-roles or owned-roles search response built on the shared store. The
 * isGranted and isOwnedBy checks run a nested search and compare unique names, closing the
 * response in a finally block. All logging goes through store.factory.logr, so the store passed to
 * the constructor must be non-null before any query runs.
 */
package oracle.iam.userrole.providers.oimdb;

import java.security.Principal;
import java.util.logging.Level;

import oracle.security.idm.IMException;
import oracle.security.idm.OperationFailureException;
import oracle.security.idm.OperationNotSupportedException;
import oracle.security.idm.Role;
import oracle.security.idm.RoleProfile;
import oracle.security.idm.SearchResponse;
import oracle.security.idm.spi.AbstractRoleManager;

public class OIMDBRoleManager extends AbstractRoleManager {
   /**
    * Passed as the source class to every entering, exiting and logp call so log records from this
    * manager share one class name.
    */
   private static String classname = "oracle.iam.userrole.providers.oimdb.OIMDBRoleManager" ;
   /**
    * Shared with every search response this manager creates and also supplies the logger, so a
    * null store fails at the first logging call.
    */
   protected OIMDBIdentityStore store = null ;
  
   public OIMDBRoleManager (OIMDBIdentityStore store) throws IMException {
      this.store = store ;
   }
   
	/**
	 * These three flags report false to match the mutation methods below, which throw instead of
	 * acting.
	 */
	public boolean isDropRoleSupported() {
		return false;
	}

	public boolean isCreateRoleSupported() {
		return false;
	}

	public boolean isModifyRoleSupported() {
		return false;
	}


	/**
	 * The scope argument is ignored because the operation is rejected before it is read.
	 */
	public Role createRole(String name, int scope) throws IMException {
		   throw new OperationNotSupportedException("createRole()  operation not supported!!") ;
	}

		
	public Role createRole(String name) throws IMException {
	   throw new OperationNotSupportedException("createRole()  operation not supported!!") ;
	}


	public void dropRole(RoleProfile roleProfile) throws IMException {
	   throw new OperationNotSupportedException("dropRole()  operation not supported!!") ;
	}


	public void dropRole(Role role) throws IMException {
	   throw new OperationNotSupportedException("dropRole()  operation not supported!!") ;
	}


	/**
	 * A null principal matches neither instanceof test, so it falls into the else branch and gets
	 * OperationFailureException rather than a NullPointerException.
	 */
	public SearchResponse getGrantedRoles(Principal principal, boolean direct) throws IMException {
	   store.factory.logr.entering(classname,"getGrantedRoles()") ;
	   // Starts as true and is cleared only for user principals; any other principal type throws
	   // before the flag is used.
	   boolean isRole = true ;
	   try { 
		   String name = null ;
		   if(principal instanceof OIMDBRolePrincipal) {
		      OIMDBRolePrincipal rolepr = (OIMDBRolePrincipal)principal ;
		      name = rolepr.getName() ;
		   } else if(principal instanceof OIMDBUserPrincipal) {
		      isRole = false ;
		      OIMDBUserPrincipal usr = (OIMDBUserPrincipal)principal ;
		      name = usr.getName() ;
	      } else {
		      store.factory.logr.logp(Level.FINE, classname,"getGrantedRoles(principal,direct)", "principal incorrect : ") ;
		      throw new OperationFailureException("Principal should be either User or Role Principal") ;	      
	      }
		   store.factory.logr.logp(Level.FINE, classname,"getGrantedRoles(principal,direct)", "name : "+name+" direct : "+direct+" isRole : "+isRole+" principal class : "+principal.getClass()) ;
		   // The third argument is the inverse of direct, and isGranted logs that same argument as
		   // nested, so direct=true requests a non-nested search and direct=false a nested one.
		   return (new OIMDBGrantedRolesSearchResponse(store,name,!direct,isRole)) ;
	   } finally {
	      // Runs on both the return and the throw paths, so every entering record is paired with
	      // an exiting record.
	      store.factory.logr.exiting(classname,"getGrantedRoles()") ;	   
	   }
	}


	public void grantRole(Role parent, Principal principal) throws IMException {
	   throw new OperationNotSupportedException("grantRole()  operation not supported!!") ;
	
	}


	/**
	 * Unlike getGrantedRoles, a null parent or principal is not an error here; the method logs it
	 * and returns false.
	 */
	public boolean isGranted(Role parent, Principal principal) throws IMException {
		store.factory.logr.entering(classname,"isGranted(parent, principal)") ;
		boolean isGranted = false ;
		OIMDBGrantedRolesSearchResponse resp = null ;
		try {
			if(parent != null && principal != null) {
			   String name = null ;
			   boolean isRole = true ;
		      if(principal instanceof OIMDBRolePrincipal) {
			      OIMDBRolePrincipal rolepr = (OIMDBRolePrincipal)principal ;
			      name = rolepr.getName() ;
			   } else if(principal instanceof OIMDBUserPrincipal) {
			      isRole = false ;
			      OIMDBUserPrincipal usr = (OIMDBUserPrincipal)principal ;
			      name = usr.getName() ;
		      } else {
			      store.factory.logr.logp(Level.FINE, classname,"isGranted(Role parent, Principal principal)", "Given Principal incorrect : Should be either a User or a Role Principal") ;
			      throw new OperationFailureException("Principal should be either User or Role Principal") ;	      
		      }
			  store.factory.logr.logp(Level.FINE, classname,"isGranted(Role parent, Principal principal)", "name : "+name+" nested : true"+" isRole : "+isRole+" principal class : "+principal.getClass()) ;
			   // Always passes true so that indirectly granted roles also count; for example, if a
			   // user holds role A and A holds B, asking about B returns true.
			   resp = new OIMDBGrantedRolesSearchResponse(store,name,true,isRole);
			   while(resp.hasNext()){
			      Role role = (Role) resp.next() ;
			      // Roles are matched by unique name, not by object identity, so a Role instance
			      // from another lookup still matches. The scan stops at the first hit.
			      if(parent.getUniqueName().equals(role.getUniqueName())) {
			         isGranted = true ;
			         store.factory.logr.logp(Level.FINE, classname,"isGranted(Role parent, Principal principal)", "Principal : "+name+" is granted to Parent : "+parent.getUniqueName()+" isGranted : "+isGranted);
			         break ;
			      }
			   }
			} else {
			   store.factory.logr.logp(Level.FINE, classname,"isGranted(parent, principal)", "either the principal or the parent role is null") ;
			}
		} finally {
		   // Closing in finally releases the response whether the loop ends on a match, runs out
		   // of roles or throws, and the null check covers the null-argument path where no
		   // response was created.
		   if (resp != null) resp.close();	
   			store.factory.logr.exiting(classname,"isGranted(parent, principal) isGranted : "+isGranted) ;
		}
		return isGranted ;
	}

		public void revokeRole(Role parent, Principal principal) throws IMException {
	   throw new OperationNotSupportedException("revokeRole()  operation not supported!!") ;
	
	}


	/**
	 * Same principal-to-name mapping and direct inversion as getGrantedRoles, but the search runs
	 * over owned roles instead of granted roles.
	 */
	public SearchResponse getOwnedRoles(Principal principal, boolean direct) throws IMException {
	   store.factory.logr.entering(classname,"getOwnedRoles()") ;
	   boolean isRole = true ;
	   try {
		   String name = null ;
		   if(principal instanceof OIMDBRolePrincipal) {
		      OIMDBRolePrincipal rolepr = (OIMDBRolePrincipal)principal ;
		      name = rolepr.getName() ;
		   } else if(principal instanceof OIMDBUserPrincipal) {
		      isRole = false ;
		      OIMDBUserPrincipal usr = (OIMDBUserPrincipal)principal ;
		      name = usr.getName() ;
	      } else {
		      store.factory.logr.logp(Level.FINE, classname,"getOwnedRoles(principal,direct)", "GetOwnedRoles principal incorrect : ") ;
		      throw new OperationFailureException("Principal should be either User or Role Principal") ;	      
	      }
		   store.factory.logr.logp(Level.FINE, classname,"getOwnedRoles(principal,direct)", "name : "+name+" direct : "+direct+" isRole : "+isRole+" principal class : "+principal.getClass()) ;
		   return (new OIMDBOwnedRolesSearchResponse(store,name,!direct,isRole)) ;
	   } finally {
	      store.factory.logr.exiting(classname,"getOwnedRoles()") ;	   
	   }	
	}

	/**
	 * Mirrors isGranted with an owned-roles search: null arguments give false, and unsupported
	 * principal types throw OperationFailureException.
	 */
	public boolean isOwnedBy(Role parent, Principal principal) throws IMException {
		store.factory.logr.entering(classname,"isOwnedBy(parent, principal)") ;
		boolean isOwned = false ;
		OIMDBOwnedRolesSearchResponse resp = null ;
		try {
			if(parent != null && principal != null) {
			   String name = null ;
			   boolean isRole = true ;
		      if(principal instanceof OIMDBRolePrincipal) {
			      OIMDBRolePrincipal rolepr = (OIMDBRolePrincipal)principal ;
			      name = rolepr.getName() ;
			   } else if(principal instanceof OIMDBUserPrincipal) {
			      isRole = false ;
			      OIMDBUserPrincipal usr = (OIMDBUserPrincipal)principal ;
			      name = usr.getName() ;
		      } else {
			      store.factory.logr.logp(Level.FINE, classname,"isOwnedBy(Role parent, Principal principal)", "Given Principal incorrect : Should be either a User or a Role Principal") ;
			      throw new OperationFailureException("Principal should be either User or Role Principal") ;	      
		      }
			  store.factory.logr.logp(Level.FINE, classname,"isOwnedBy(Role parent, Principal principal)", "name : "+name+" nested : true"+" isRole : "+isRole+" principal class : "+principal.getClass()) ;
			   // Requests a nested search, so a role owned only through another role still counts
			   // as owned.
			   resp = new OIMDBOwnedRolesSearchResponse(store,name,true,isRole);
			   while(resp.hasNext()){
			      Role role = (Role) resp.next() ;
			      if(parent.getUniqueName().equals(role.getUniqueName())) {
			         isOwned = true ;
			         store.factory.logr.logp(Level.FINE, classname,"isOwnedBy(Role parent, Principal principal)", "Principal : "+name+" is granted to Parent : "+parent.getUniqueName()+" isOwned : "+isOwned);
			         break ;
			      }
			   }
			} else {
			   store.factory.logr.logp(Level.FINE, classname,"isOwnedBy(parent, principal)", "either the principal or the parent role is null") ;
			}
		} finally {
		   // Closed in finally for the same reasons as in isGranted; resp stays null when either
		   // argument was null.
		   if (resp != null) resp.close();	
   			store.factory.logr.exiting(classname,"isOwnedBy(parent, principal) isOwned : "+isOwned) ;
		}
		return isOwned ;
	}

}
