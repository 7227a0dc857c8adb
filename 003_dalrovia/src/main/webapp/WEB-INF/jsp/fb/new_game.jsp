<%@ include file="/WEB-INF/jsp/header.jspf" %>
<html>
<head><title>New game</title></head>
<body>
<h1>New game</h1>
<form:form id="friend" method="post" action="new_game.htm">
  <form:errors cssClass="error"/>
  <input type="hidden" name="friend_selector_name" value="friend"/>
  <p>Play a friend (Facebook id) <input type="text" name="friend_selector_id"/> <input type="submit" value="Start"/></p>
</form:form>
<form id="ai" method="post" action="new_game.htm">
  <c:if test="${training}"><input type="hidden" name="training" value="true"/></c:if>
  <p>or the computer
    <select name="difficulty">
      <c:forEach var="name" items="${ai}"><option><c:out value="${name}"/></option></c:forEach>
    </select>
    <input type="submit" value="Start"/>
  </p>
</form>
<p><a href="index.htm">Home</a></p>
</body>
</html>
