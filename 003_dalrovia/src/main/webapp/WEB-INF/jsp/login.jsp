<%@ include file="header.jspf" %>
<html>
<head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<form:form id="form" method="post" action="login.htm">
  <form:errors cssClass="error"/>
  <p>E-mail <form:input path="email"/></p>
  <p>Password <form:password path="password"/></p>
  <p><input type="submit" value="Log in"/></p>
</form:form>
<p><a href="register.htm">Register</a> | <a href="quick_game.htm">Quick game without an account</a></p>
</body>
</html>
