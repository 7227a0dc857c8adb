<%@ include file="header.jspf" %>
<%@ taglib prefix="d" uri="/WEB-INF/tld/dalrovia.tld" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>Delete user</title></head>
<body>
<h1>Delete user</h1>
<form:form id="form" commandName="deleteUser" method="post" action="delete_user.htm">
  <form:errors cssClass="error"/>
  <c:if test="${user != null}">
    <p><d:describeUser userid="${user.id}"/> (<c:out value="${user.email}"/>), ${fn:length(games)} games</p>
  </c:if>
  <p>User id <form:input path="userId"/></p>
  <p><form:checkbox path="confirmed"/> Confirm</p>
  <p><input type="submit" value="Delete"/></p>
</form:form>
<p><a href="admin.htm?allUsers=true">Administration</a></p>
</body>
</html>
