<%@ include file="/WEB-INF/jsp/header.jspf" %>
<html>
<head><title>Session clash</title></head>
<body>
<p>This browser is already logged in as another player. Log out first, then <a href="index.htm">start again</a>.</p>
</body>
</html>
