<%@ include file="header.jspf" %>
<%@ taglib prefix="d" uri="/WEB-INF/tld/dalrovia.tld" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>Leader board</title></head>
<body>
<h1>Leader board</h1>
<form method="get" action="leader_board.htm">
  <p>Players with at least <input name="t" size="3" value="${leaderBoard.playedThreshold}"/> games played
    <input type="submit" value="Show"/></p>
</form>
<table id="leaderBoard">
  <tr><th>Rank</th><th>Player</th><th>Won</th><th>Lost</th><th>Played</th><th>Skill</th></tr>
  <c:forEach var="stat" items="${leaderBoard.userStats}" varStatus="row" end="${max - 1}">
    <tr<c:if test="${row.index == rank}"> class="me"</c:if>>
      <td>${row.index + 1}</td>
      <td><d:describeUser userid="${stat.user.id}"/></td>
      <td>${stat.won}</td><td>${stat.lost}</td><td>${stat.played}</td>
      <td><fmt:formatNumber value="${stat.skill}" type="percent"/></td>
    </tr>
  </c:forEach>
</table>
<p id="rank"><c:choose>
  <c:when test="${rank >= 0}">You are number ${rank + 1} of ${fn:length(leaderBoard.userStats)}.</c:when>
  <c:otherwise>You are not on this board.</c:otherwise>
</c:choose></p>
<p>As of <fmt:formatDate value="${leaderBoard.created}" type="both"/> | <a href="home.htm">Home</a></p>
</body>
</html>
