<%@ include file="/WEB-INF/jsp/header.jspf" %>
<html>
<head><title>Add the application</title></head>
<body>
<p>To play, <a href="<c:out value="${addUrl}"/>">add the application</a>.</p>
<c:if test="${loginUrl != null}"><p>Or <a href="<c:out value="${loginUrl}"/>">log in</a>.</p></c:if>
</body>
</html>
