<%@ include file="header.jspf" %>
<%@ taglib prefix="d" uri="/WEB-INF/tld/dalrovia.tld" %>
<html>
<head><title>Administration</title></head>
<body>
<h1>Administration</h1>
<p><a href="admin.htm?allGames=true">All games</a> | <a href="admin.htm?allUsers=true">All users</a> |
  <a href="merge_users.htm">Merge users</a> | <a href="reassign_game.htm">Reassign a game</a> |
  <a href="leader_board.htm">Leader board</a> | <a href="home.htm">Home</a></p>

<h2>Live games</h2>
<table id="liveGames">
  <tr><th>Game</th><th>Player 1</th><th>Player 2</th><th>Games</th><th>Score</th><th></th></tr>
  <c:forEach var="game" items="${liveGames}">
    <tr>
      <td>${game.id}</td>
      <td><d:describeUser userid="${game.player1.id}"/></td>
      <td><d:describeUser userid="${game.player2.id}"/></td>
      <td>${game.player1Games}:${game.player2Games}</td>
      <td>${game.player1Score}:${game.player2Score}</td>
      <td><form method="post" action="admin.htm"><input type="hidden" name="closeGame" value="${game.id}"/>
        <input type="submit" value="Close"/></form></td>
    </tr>
  </c:forEach>
</table>

<c:if test="${games != null}">
<h2>All games</h2>
<table id="games">
  <tr><th>Game</th><th>Player 1</th><th>Player 2</th><th>Turn</th><th>Games</th><th>Score</th><th>Live</th><th>Saved</th></tr>
  <c:forEach var="game" items="${games}">
    <tr>
      <td>${game.id}</td>
      <td><d:describeUser userid="${game.player1.id}"/>
        <a href="reassign_game.htm?gameId=${game.id}&amp;fromUserId=${game.player1.id}">reassign</a></td>
      <td><d:describeUser userid="${game.player2.id}"/>
        <a href="reassign_game.htm?gameId=${game.id}&amp;fromUserId=${game.player2.id}">reassign</a></td>
      <td id="${game.id}_turn"><c:out value="${game.currentPlayer.nickName}"/></td>
      <td id="${game.id}_games">${game.player1Games}:${game.player2Games}</td>
      <td id="${game.id}_score">${game.player1Score}:${game.player2Score}</td>
      <td id="${game.id}_live">${game.live}</td>
      <td id="${game.id}_saved"><fmt:formatDate value="${game.lastSaved}" type="both"/></td>
    </tr>
  </c:forEach>
</table>
</c:if>

<c:if test="${userInfo != null}">
<h2>All users</h2>
<table id="users">
  <tr><th>Id</th><th>User</th><th>E-mail</th><th>Status</th><th>Logins</th><th>Last login</th><th></th></tr>
  <c:forEach var="info" items="${userInfo}">
    <tr>
      <td>${info.user.id}</td>
      <td><a href="userinfo.htm?id=${info.user.id}"><d:describeUser userid="${info.user.id}"/></a></td>
      <td><c:out value="${info.user.email}"/></td>
      <td id="${info.user.id}_status">${info.status}</td>
      <td id="${info.user.id}_logincount">${info.user.loginCount}</td>
      <td id="${info.user.id}_lastlogin"><fmt:formatDate value="${info.user.lastLogin}" type="both"/></td>
      <td><a href="delete_user.htm?id=${info.user.id}">delete</a>
        <a href="merge_users.htm?id1=${info.user.id}">merge</a></td>
    </tr>
  </c:forEach>
</table>
</c:if>

<h2>Sessions</h2>
<table id="sessions">
  <tr><th>Session</th><th>User</th><th>Created</th><th>Accessed</th><th>Age (ms)</th><th>Last seen</th></tr>
  <c:forEach var="s" items="${sessions}">
    <tr>
      <td>${s.id}</td>
      <td><c:choose>
        <c:when test="${s.user.id > 0}"><d:describeUser userid="${s.user.id}"/></c:when>
        <c:otherwise><c:out value="${s.user.nickName}"/></c:otherwise>
      </c:choose></td>
      <td><fmt:formatDate value="${s.created}" type="both"/></td>
      <td><fmt:formatDate value="${s.accessed}" type="both"/></td>
      <td>${s.age}</td>
      <td><fmt:formatDate value="${s.lastSeen}" type="both"/></td>
    </tr>
  </c:forEach>
</table>

<h2>Game wrappers</h2>
<table id="wrappers">
  <c:forEach var="w" items="${wrappers}">
    <tr><td><c:out value="${w.key}"/></td><td><c:out value="${w.value}"/></td></tr>
  </c:forEach>
</table>

<h2>Cache</h2>
<p id="cache"><c:out value="${facebookCache.name}"/>: ${facebookCache.size} entries, ${facebookCacheMemory} bytes</p>
</body>
</html>
