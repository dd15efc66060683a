package oracle.iam.userrole.providers.oimdb;

import oracle.security.idm.IMException;

/*
 * Exception indicating the queried Entity is not in cache
 */
public class OIMDBCacheMissException extends IMException {
    /**
     * Subclass of IMException, so a cache miss can be caught apart from other store errors.
     */
    public OIMDBCacheMissException() {
    }
    
    public OIMDBCacheMissException(Throwable cause) {
        super(cause);
    }

    public OIMDBCacheMissException(String msg) {
        super(msg);
    }
}
