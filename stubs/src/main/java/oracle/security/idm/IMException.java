// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

public class IMException extends Exception {
    public IMException() {
    }

    public IMException(String msg) {
        super(msg);
    }

    public IMException(Throwable cause) {
        super(cause);
    }
}
