// Stand-in for the OIM sign-in behind the JAAS entry "xellerate": a user signs in when the name and
// password from the callback handler match an option "login=password" of that entry (stubs/jaas.config).
package stubs.signin;

import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.UserPrincipal;

public class XellerateLoginModule implements LoginModule {
    private Subject subject;
    private CallbackHandler handler;
    private Map<String, ?> users;
    private UserPrincipal principal;

    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        this.subject = subject;
        this.handler = handler;
        this.users = options;
    }

    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("login: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        try {
            handler.handle(new Callback[] { name, password });
        } catch (Exception e) {
            throw (LoginException) new LoginException(e.toString()).initCause(e);
        }
        Object expected = users.get(name.getName());
        if (expected == null || !Arrays.equals(((String) expected).toCharArray(), password.getPassword())) {
            throw new FailedLoginException("invalid username/password");
        }
        principal = new UserPrincipal(name.getName());
        return true;
    }

    public boolean commit() {
        subject.getPrincipals().add(principal);
        return true;
    }

    public boolean abort() {
        principal = null;
        return true;
    }

    public boolean logout() {
        subject.getPrincipals().remove(principal);
        return true;
    }
}
