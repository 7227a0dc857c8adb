<%@ include file="header.jspf" %>
<html>
<head><title>E-mail not confirmed</title></head>
<body>
<h1>E-mail not confirmed</h1>
<p>This confirmation link is not valid. Use the link of the latest confirmation mail.</p>
<p><a href="home.htm">Home</a></p>
</body>
</html>
