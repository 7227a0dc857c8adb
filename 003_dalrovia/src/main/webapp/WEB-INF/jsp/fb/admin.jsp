<%@ include file="/WEB-INF/jsp/header.jspf" %>
<html>
<head><title>Admin</title></head>
<body>
<h1>Admin</h1>
<form method="post" action="admin.htm">
  <p>Stats list players with at least <input type="text" name="threshold" value="${threshold}"/> games played
    (0 turns the stats off) <input type="submit" name="submit" value="Save"/></p>
</form>
<p><a href="index.htm">Home</a></p>
</body>
</html>
