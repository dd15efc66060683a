package oracle.iam.userrole.providers.oimdb;

import java.security.Principal;

/**
 * Common principal type extending java.security.Principal, so that
 * OIMDBIdentityStore can recognise the principals it hands out
 * (OIMDBUserPrincipal and OIMDBRolePrincipal) when they are passed back
 * in as method parameters.
 */
public interface OIMDBPrincipal extends Principal {
}
