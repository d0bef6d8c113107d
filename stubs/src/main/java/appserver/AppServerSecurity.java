/*
 * Stand-in for the app server's security (the host's part; plain stand-in, since the app server
 * is not rebuilt and the host here is Jetty). On the app server the container authenticates each
 * REST request and runs it as the caller; this filter does that: the caller is the user of the GUI
 * session that signed on (the session keys Authenticator sets for the REST calls), else the user
 * of the request's HTTP Basic credentials, signed on through the server's own login (UserMgr).
 * The request then runs in Subject.doAs as that user; a request without one is refused.
 */
package appserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.user.UserMgr;

/**
 * The sign-on of the REST callers.
 */
public final class AppServerSecurity implements Filter {

	/** The session keys the GUI's Authenticator sets for the REST calls of a signed-on user. */
	private static final String SESSION_AUTHORIZED = "tpcr_api_authorized";
	private static final String SESSION_PRINCIPAL = "tpcr_api_user_principal";

	private static final String BASIC = "Basic ";

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		CSMPrincipal caller = sessionUser((HttpServletRequest) request);
		if (caller == null) {
			UserMgr users = CSM.getUserManager();
			if (users == null) {
				httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The server is not started");
				return;
			}
			caller = basicUser((HttpServletRequest) request, users);
		}
		if (caller == null) {
			httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"CSM\"");
			httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		Subject subject = new Subject(true, Collections.singleton(caller), Collections.emptySet(), Collections.emptySet());
		try {
			Subject.doAs(subject, new PrivilegedExceptionAction<Void>() {
				public Void run() throws IOException, ServletException {
					chain.doFilter(request, response);
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			if (e.getException() instanceof IOException) {
				throw (IOException) e.getException();
			}
			throw (ServletException) e.getException();
		}
	}

	/**
	 * @return the user of the request's session when the GUI signed it on, else null
	 */
	private static CSMPrincipal sessionUser(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session == null || !Boolean.TRUE.equals(session.getAttribute(SESSION_AUTHORIZED))) {
			return null;
		}
		Object principal = session.getAttribute(SESSION_PRINCIPAL);
		return principal instanceof CSMPrincipal ? (CSMPrincipal) principal : null;
	}

	/**
	 * @return the user of the request's Basic credentials when the server's login accepts them,
	 *         else null
	 */
	private static CSMPrincipal basicUser(HttpServletRequest request, UserMgr users) {
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
			return null;
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		AuthenticationResult result = users.authenticate(new AuthenticationParcel(credentials.substring(0, colon),
				credentials.substring(colon + 1)));
		return result != null && result.isSuccessful() ? result.getPrincipal() : null;
	}
}
