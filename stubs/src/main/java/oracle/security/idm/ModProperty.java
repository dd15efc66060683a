// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

/** A change to a property: the provider is read-only and takes none. */
public class ModProperty {
}
