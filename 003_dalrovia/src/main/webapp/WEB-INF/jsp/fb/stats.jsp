<%@ include file="/WEB-INF/jsp/header.jspf" %>
<html>
<head><title>Stats</title></head>
<body>
<h1>Players with at least ${leaderBoard.playedThreshold} games played</h1>
<c:if test="${rank >= 0}"><p>Your rank: ${rank + 1}</p></c:if>
<table id="stats">
  <tr><th>Player</th><th>Played</th><th>Won</th><th>Lost</th><th>Skill</th></tr>
  <c:forEach var="stat" items="${leaderBoard.userStats}" end="${max - 1}">
    <tr class="${stat.user == user ? 'me' : ''}">
      <td><c:choose>
        <c:when test="${stat.user.aiName != null}"><c:out value="${stat.user.aiName}"/></c:when>
        <c:otherwise><fb:name uid="${stat.user.id}"/></c:otherwise>
      </c:choose></td>
      <td>${stat.played}</td><td>${stat.won}</td><td>${stat.lost}</td><td>${stat.skill}</td>
    </tr>
  </c:forEach>
</table>
<p><a href="index.htm">Home</a></p>
</body>
</html>
