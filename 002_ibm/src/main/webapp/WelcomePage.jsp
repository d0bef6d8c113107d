<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.storage.csm.gui.auth.AuthenticationConstants, com.ibm.storage.csm.gui.messages.MessageProvider, com.ibm.storage.csm.gui.util.XMLUtils" %><%--
  The GUI's login page. SecurityFilter sends a browser that is not signed on here, with the reason:
  one of the REASON_ codes, or the message id of a failed login with its inserts. The form signs on
  through SecurityFilter, which takes j_username and j_password on each page it guards.
--%><%
	String reason = request.getParameter(AuthenticationConstants.PARAMETER_REASON_CODE);
	String message = null;
	if (reason != null) {
		String msgKey = reason;
		if (AuthenticationConstants.REASON_INVALID_CREDENTIALS.equals(reason)) {
			msgKey = AuthenticationConstants.MSG_AUTH_INVALID_CREDENTIALS;
		} else if (AuthenticationConstants.REASON_LOGGED_OUT.equals(reason)) {
			msgKey = AuthenticationConstants.MSG_AUTH_LOGGED_OUT;
		} else if (AuthenticationConstants.REASON_NO_CONTACT.equals(reason)) {
			msgKey = AuthenticationConstants.MSG_AUTH_NO_SERVER_CONTACT;
		} else if (AuthenticationConstants.REASON_CONFIGURATION_ERROR.equals(reason)) {
			msgKey = AuthenticationConstants.MSG_AUTH_CONFIGURATION_ERROR;
		}
		String inserts = request.getParameter(AuthenticationConstants.PARAMETER_INSERTS);
		message = MessageProvider.getMessage(msgKey, inserts == null ? null : inserts.split(";"), request.getLocale());
	}
%><!DOCTYPE html>
<html>
<head><title>CSM</title></head>
<body>
<% if (message != null) { %><p><%= XMLUtils.escapeString(message) %></p><% } %>
<form method="post" action="PanelFactory.jsp">
<p><label>User name <input type="text" name="j_username"></label></p>
<p><label>Password <input type="password" name="j_password"></label></p>
<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
