<%@ include file="header.jspf" %>
<html>
<head><title>E-mail confirmed</title></head>
<body>
<h1>E-mail confirmed</h1>
<p>Thank you: your e-mail address is confirmed.</p>
<p><a href="home.htm">Home</a></p>
</body>
</html>
