// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

public interface SearchFilter {
    Object getNativeRepresentation();

    boolean isNegated();

    /** Turns this filter into its negation. */
    void negate();
}
