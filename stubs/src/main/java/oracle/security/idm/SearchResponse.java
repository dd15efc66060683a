// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

public interface SearchResponse {
    boolean hasNext() throws IMException;

    Identity next() throws IMException;

    void close() throws IMException;

    int getResultCount() throws IMException;
}
