<%@ include file="header.jspf" %>
<html>
<head><title><c:out value="${player.user.nickName}"/> v <c:out value="${opponent.user.nickName}"/></title></head>
<body>
<script type="text/javascript">
var CLIENT_ID = '${clientid}';
var GAME_ID = ${id};
</script>
<h1><c:out value="${player.user.nickName}"/> v <c:out value="${opponent.user.nickName}"/></h1>
</body>
</html>
