<%@ include file="header.jspf" %>
<html>
<head><title>Profile</title></head>
<body>
<h1>Profile of <c:out value="${user.nickName}"/></h1>
<table id="profile">
  <tr><th>Nick name</th><td><c:out value="${user.nickName}"/></td></tr>
  <tr><th>First name</th><td><c:out value="${user.firstName}"/></td></tr>
  <tr><th>Last name</th><td><c:out value="${user.lastName}"/></td></tr>
  <tr><th>E-mail</th><td><c:out value="${user.email}"/> (${user.emailConfirmed ? 'confirmed' : 'not confirmed'})</td></tr>
  <tr><th>Seen by</th><td>${user.visibility}</td></tr>
</table>
<h2>Alerts</h2>
<table id="alerts">
  <tr><th>Priority</th><th>Provider</th><th>Address</th><th>Enabled</th></tr>
  <c:forEach var="pref" items="${commsPrefs.prefs}">
    <tr><td>${pref.priority}</td><td>${pref.provider}</td><td><c:out value="${pref.address}"/></td>
      <td>${pref.enabled ? 'yes' : 'no'}</td></tr>
  </c:forEach>
</table>
<p><a href="edit_profile.htm">Edit profile</a> | <a href="changeemail.htm">Change e-mail</a> |
  <a href="change_password.htm">Change password</a> | <a href="changealerts.htm">Change alerts</a> |
  <a href="home.htm">Home</a> | <a href="logout.htm">Log out</a></p>
</body>
</html>
