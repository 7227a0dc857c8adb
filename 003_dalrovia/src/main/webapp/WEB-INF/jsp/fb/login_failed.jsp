<%@ include file="/WEB-INF/jsp/header.jspf" %>
<html>
<head><title>Login failed</title></head>
<body>
<p>Your session has ended. <a href="index.htm">Start again</a>.</p>
</body>
</html>
