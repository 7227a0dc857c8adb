<%@ include file="header.jspf" %>
<%@ taglib prefix="d" uri="/WEB-INF/tld/dalrovia.tld" %>
<html>
<head><title>Merge users</title></head>
<body>
<h1>Merge users</h1>
<p>The first user's games, logins, friends and groups move to the second user; the first user is deleted.</p>
<form:form id="form" commandName="mergeUsers" method="post" action="merge_users.htm">
  <form:errors cssClass="error"/>
  <p>From user id <form:input path="id1"/>
    <c:if test="${user1 != null}"><d:describeUser userid="${user1.id}"/>, playing
      <c:forEach var="o" items="${opponents1}"><d:describeUser userid="${o.id}"/> </c:forEach></c:if></p>
  <p>Into user id <form:input path="id2"/>
    <c:if test="${user2 != null}"><d:describeUser userid="${user2.id}"/>, playing
      <c:forEach var="o" items="${opponents2}"><d:describeUser userid="${o.id}"/> </c:forEach></c:if></p>
  <p><form:checkbox path="confirmed"/> Confirm</p>
  <p><input type="submit" value="Merge"/></p>
</form:form>
<p><a href="admin.htm?allUsers=true">Administration</a></p>
</body>
</html>
