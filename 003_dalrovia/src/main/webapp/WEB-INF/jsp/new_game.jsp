<%@ include file="header.jspf" %>
<html>
<head><title>New game</title></head>
<body>
<h1>New game</h1>
<form:form id="form" method="post" action="new_game.htm">
  <form:errors cssClass="error"/>
  <p>Opponent (e-mail or nick name) <form:input path="opponent" autocomplete="off"/></p>
  <p>or the computer
    <form:select path="aiOpponent">
      <form:option value="" label="-"/>
      <c:forEach var="ai" items="${ai}">
        <form:option value="${ai.email}" label="${ai.nickName}"/>
      </c:forEach>
    </form:select>
  </p>
  <p><input type="submit" value="Start"/></p>
</form:form>
<p><a href="home.htm">Home</a></p>
</body>
</html>
