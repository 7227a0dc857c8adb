<%@ include file="header.jspf" %>
<html>
<head><title>Delete game</title></head>
<body>
<h1>Delete game</h1>
<form:form id="form" method="post" action="delete_game.htm" commandName="deleteGame">
  <form:errors cssClass="error"/>
  <p>Delete game <c:out value="${deleteGame.gameId}"/>? <form:hidden path="gameId"/></p>
  <p><input type="submit" value="Delete"/></p>
</form:form>
<p><a href="home.htm">Home</a></p>
</body>
</html>
