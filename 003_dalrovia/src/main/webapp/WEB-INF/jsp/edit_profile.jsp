<%@ include file="header.jspf" %>
<html>
<head><title>Edit profile</title></head>
<body>
<h1>Edit profile</h1>
<form:form id="form" method="post" action="edit_profile.htm">
  <form:errors cssClass="error"/>
  <p>Nick name <form:input path="nickName"/></p>
  <p>First name <form:input path="firstName"/></p>
  <p>Last name <form:input path="lastName"/></p>
  <p>Seen by
    <form:select path="visibility">
      <form:option value="PUBLIC" label="everyone"/>
      <form:option value="FRIENDS" label="friends"/>
      <form:option value="PRIVATE" label="nobody"/>
    </form:select>
  </p>
  <p><input type="submit" value="Save"/></p>
</form:form>
<p><a href="view_profile.htm">Profile</a></p>
</body>
</html>
