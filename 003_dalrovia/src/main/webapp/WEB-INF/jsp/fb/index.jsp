<%@ include file="/WEB-INF/jsp/header.jspf" %>
<html>
<head><title>Home</title></head>
<body>
<h1>Welcome <fb:name uid="${user.id}"/></h1>
<p>
  <a href="index.htm?tab=turn">Your turn (${turnCount})</a> |
  <a href="index.htm?tab=all">All games (${allCount})</a> |
  <a href="index.htm?tab=training">Training (${trainingCount})</a>
</p>
<table id="games" class="${tab}">
  <tr><th>Opponent</th><th>Turn</th><th>Games</th><th>Score</th></tr>
  <c:forEach var="game" items="${games}">
    <c:set var="mine" value="${game.player1.id == user.id}"/>
    <tr>
      <td><a href="table.htm?id=${game.id}"><c:choose>
        <c:when test="${game.opponent.aiName != null}"><c:out value="${game.opponent.aiName}"/></c:when>
        <c:otherwise><fb:name uid="${game.opponent.id}"/></c:otherwise>
      </c:choose></a></td>
      <td id="${game.id}_turn">${game.ownTurn ? 'Yours!' : 'Theirs'}</td>
      <td id="${game.id}_games">${mine ? game.player1Games : game.player2Games}:${mine ? game.player2Games : game.player1Games}</td>
      <td id="${game.id}_score">${mine ? game.player1Score : game.player2Score}:${mine ? game.player2Score : game.player1Score}</td>
    </tr>
  </c:forEach>
</table>
<p>
  <a href="new_game.htm">New game</a> | <a href="quick_game.htm">Quick game</a>
  <c:if test="${statsEnabled and system == 'FACEBOOK'}">| <a href="stats.htm">Stats</a></c:if>
  <c:if test="${admin and system == 'FACEBOOK'}">| <a href="admin.htm">Admin</a></c:if>
</p>
</body>
</html>
