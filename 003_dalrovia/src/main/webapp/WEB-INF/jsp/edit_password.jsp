<%@ include file="header.jspf" %>
<html>
<head><title>Change password</title></head>
<body>
<h1>Change password</h1>
<form:form id="form" method="post" action="change_password.htm">
  <form:errors cssClass="error"/>
  <p>Current password <form:password path="password"/></p>
  <p>New password <form:password path="newPassword"/></p>
  <p><input type="submit" value="Change"/></p>
</form:form>
<p><a href="view_profile.htm">Profile</a></p>
</body>
</html>
