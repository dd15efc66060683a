/*
 * Unchecked exception with no added state, carrying an optional message or cause.
 */
package oracle.iam.userrole.providers.oimdb;

public class OIMDBInvalidFilterException extends RuntimeException {

	public OIMDBInvalidFilterException() {
		super();
	}

	public OIMDBInvalidFilterException(Throwable cause) {
		super(cause);
	}
	
	

	public OIMDBInvalidFilterException(String msg) {
		super(msg);
	}
}
