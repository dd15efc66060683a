// Stand-in for the User and Role API, the host that loads the provider: only what the provider calls or overrides.
package oracle.security.idm;

public class OperationFailureException extends IMException {
    public OperationFailureException(String msg) {
        super(msg);
    }

    public OperationFailureException(Throwable cause) {
        super(cause);
    }
}
