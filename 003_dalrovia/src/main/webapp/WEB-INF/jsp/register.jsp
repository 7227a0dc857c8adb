<%@ include file="header.jspf" %>
<html>
<head><title>Register</title></head>
<body>
<h1>Register</h1>
<form:form id="form" method="post" action="register.htm">
  <form:errors cssClass="error"/>
  <p>E-mail <form:input path="email"/> <form:errors path="email" cssClass="error"/></p>
  <p>Password <form:password path="password"/> <form:errors path="password" cssClass="error"/></p>
  <p>Nick name <form:input path="nickName"/> <form:errors path="nickName" cssClass="error"/></p>
  <p>First name <form:input path="firstName"/></p>
  <p>Last name <form:input path="lastName"/></p>
  <p><input type="submit" value="Register"/></p>
</form:form>
<p><a href="login.htm">Log in</a></p>
</body>
</html>
