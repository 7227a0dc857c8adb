<%@ include file="header.jspf" %>
<%@ taglib prefix="d" uri="/WEB-INF/tld/dalrovia.tld" %>
<html>
<head><title>User</title></head>
<body>
<h1><d:describeUser userid="${user.id}"/></h1>
<table id="user">
  <tr><th>Id</th><td>${user.id}</td></tr>
  <tr><th>Nick name</th><td><c:out value="${user.nickName}"/></td></tr>
  <tr><th>Name</th><td><c:out value="${user.firstName} ${user.lastName}"/></td></tr>
  <tr><th>E-mail</th><td><c:out value="${user.email}"/> (confirmed: ${user.emailConfirmed})</td></tr>
  <tr><th>Registered</th><td><fmt:formatDate value="${user.registered}" type="both"/></td></tr>
  <tr><th>Logins</th><td>${user.loginCount}, last <fmt:formatDate value="${user.lastLogin}" type="both"/></td></tr>
  <tr><th>Games</th><td id="stats">${stats.gamesInPlay} matches, ${stats.gamesWon} won of ${stats.gamesPlayed} played</td></tr>
</table>
<h2>Games</h2>
<table id="games">
  <tr><th>Game</th><th>Player 1</th><th>Player 2</th><th>Games</th><th>Score</th><th></th></tr>
  <c:forEach var="game" items="${games}">
    <tr>
      <td>${game.id}</td>
      <td><d:describeUser userid="${game.player1.id}"/></td>
      <td><d:describeUser userid="${game.player2.id}"/></td>
      <td>${game.player1Games}:${game.player2Games}</td>
      <td>${game.player1Score}:${game.player2Score}</td>
      <td><a href="reassign_game.htm?gameId=${game.id}&amp;fromUserId=${user.id}">reassign</a></td>
    </tr>
  </c:forEach>
</table>
<p><a href="delete_user.htm?id=${user.id}">Delete</a> | <a href="merge_users.htm?id1=${user.id}">Merge into another user</a> |
  <a href="admin.htm?allUsers=true">Administration</a></p>
</body>
</html>
