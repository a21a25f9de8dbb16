<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
	import="org.owasp.encoder.Encode" %><%--
	The login page of auth="internal" (ReportLogin forwards here). Request attributes:
	LOGIN_URL, where the form posts; LOGIN_FAILED, set after a wrong user name or password.
--%><%
	String loginUrl = (String) request.getAttribute("LOGIN_URL");
	boolean failed = request.getAttribute("LOGIN_FAILED") != null;
	String username = request.getParameter("rpt_username");
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Sign in</title>
<link rel="stylesheet" type="text/css" href="<%= Encode.forHtmlAttribute(ctx) %>/static/css/bootstrap.min.css">
<link rel="stylesheet" type="text/css" href="<%= Encode.forHtmlAttribute(ctx) %>/static/esi-report.css">
</head>
<body>
<div class="container">
	<div class="row">
		<div class="col-sm-6 col-sm-offset-3 col-md-4 col-md-offset-4" style="margin-top: 50px">
			<h2>Sign in</h2>
<% if (failed) { %>
			<div class="alert alert-danger">Wrong user name or password<%= username != null ? " for " + Encode.forHtml(username) : "" %>.</div>
<% } %>
			<form method="post" action="<%= Encode.forHtmlAttribute(loginUrl != null ? loginUrl : "login") %>">
				<div class="form-group">
					<label for="rpt_username">User name</label>
					<input class="form-control" type="text" id="rpt_username" name="rpt_username" required autofocus
						value="<%= Encode.forHtmlAttribute(username != null ? username : "") %>">
				</div>
				<div class="form-group">
					<label for="rpt_password">Password</label>
					<input class="form-control" type="password" id="rpt_password" name="rpt_password" required>
				</div>
				<button type="submit" class="btn btn-primary">Sign in</button>
			</form>
		</div>
	</div>
</div>
</body>
</html>
