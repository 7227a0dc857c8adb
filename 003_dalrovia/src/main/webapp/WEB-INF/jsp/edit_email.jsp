<%@ include file="header.jspf" %>
<html>
<head><title>Change e-mail</title></head>
<body>
<h1>Change e-mail</h1>
<form:form id="form" method="post" action="changeemail.htm">
  <form:errors cssClass="error"/>
  <p>Current e-mail <form:input path="email"/></p>
  <p>New e-mail <form:input path="newEmail"/></p>
  <p>A confirmation mail goes to the new address.</p>
  <p><input type="submit" value="Change"/></p>
</form:form>
<p><a href="view_profile.htm">Profile</a></p>
</body>
</html>
