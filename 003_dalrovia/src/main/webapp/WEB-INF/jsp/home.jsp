<%@ include file="header.jspf" %>
<html>
<head><title>Home</title></head>
<body>
<h1>Welcome <c:out value="${user.nickName}"/></h1>
<table id="games">
  <tr><th>Opponent</th><th>Turn</th><th>Games</th><th>Score</th><th></th></tr>
  <c:forEach var="game" items="${games}">
    <c:set var="mine" value="${game.player1.id == user.id}"/>
    <c:set var="opponent" value="${mine ? game.player2 : game.player1}"/>
    <tr>
      <td><a href="play.htm?id=${game.id}"><c:out value="${opponent.nickName}"/></a></td>
      <td id="${game.id}_turn"><c:choose>
        <c:when test="${empty game.currentPlayer or game.currentPlayer.id == user.id}">Yours!</c:when>
        <c:otherwise><c:out value="${opponent.nickName}"/>'s</c:otherwise>
      </c:choose></td>
      <td id="${game.id}_games">${mine ? game.player1Games : game.player2Games}:${mine ? game.player2Games : game.player1Games}</td>
      <td id="${game.id}_score">${mine ? game.player1Score : game.player2Score}:${mine ? game.player2Score : game.player1Score}</td>
      <td><form method="post" action="delete_game.htm"><input type="hidden" name="gameId" value="${game.id}"/><input type="submit" value="Delete"/></form></td>
    </tr>
  </c:forEach>
</table>
<h2>Friends</h2>
<table id="friends">
  <c:forEach var="friend" items="${friendInfo}">
    <tr><td><c:out value="${friend.user.nickName}"/></td><td id="${friend.user.id}_status">${friend.status}</td></tr>
  </c:forEach>
</table>
<p><a href="new_game.htm">New game</a> | <a href="quick_game.htm">Quick game</a> | <a href="leader_board.htm">Leader board</a> | <a href="view_profile.htm">Profile</a> | <a href="changealerts.htm">Alerts</a><c:if test="${isAdmin}"> | <a href="admin.htm">Administration</a></c:if> | <a href="logout.htm">Log out</a></p>
<script type="text/javascript">
// every 30 seconds home_update.htm answers {"N_turn": "Yours!", ...}: each value goes into the element with its id
setInterval(function() {
  var xhr = new XMLHttpRequest();
  xhr.open('GET', 'home_update.htm');
  xhr.onload = function() {
    var update = JSON.parse(xhr.responseText);
    for (var id in update) {
      var cell = document.getElementById(id);
      if (cell) cell.textContent = update[id];
    }
  };
  xhr.send();
}, 30000);
</script>
</body>
</html>
