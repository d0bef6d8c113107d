<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.storage.csm.gui.auth.Authenticator, com.ibm.storage.csm.gui.util.XMLUtils" %><%--
  The GUI's page after the login, guarded by SecurityFilter. Authenticator sends a browser here,
  with the query of the page it asked for before it signed on.
--%><!DOCTYPE html>
<html>
<head><title>CSM</title></head>
<body>
<p><%= XMLUtils.escapeString((String) session.getAttribute(Authenticator.CSM_USER)) %></p>
</body>
</html>
