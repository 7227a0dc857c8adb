<%@ include file="header.jspf" %>
<%@ taglib prefix="d" uri="/WEB-INF/tld/dalrovia.tld" %>
<html>
<head><title>Reassign game</title></head>
<body>
<h1>Reassign a game</h1>
<form:form id="form" commandName="reassignGame" method="post" action="reassign_game.htm">
  <form:errors cssClass="error"/>
  <c:if test="${game != null}">
    <p>Game ${game.id}: <d:describeUser userid="${game.player1.id}"/> against <d:describeUser userid="${game.player2.id}"/>,
      from <d:describeUser userid="${fromUser.id}"/> to <d:describeUser userid="${toUser.id}"/></p>
  </c:if>
  <p>Game id <form:input path="gameId"/></p>
  <p>From user id <form:input path="fromUserId"/></p>
  <p>To user id <form:input path="toUserId"/></p>
  <p><form:checkbox path="confirmed"/> Confirm</p>
  <p><input type="submit" value="Reassign"/></p>
</form:form>
<p><a href="admin.htm?allGames=true">Administration</a></p>
</body>
</html>
