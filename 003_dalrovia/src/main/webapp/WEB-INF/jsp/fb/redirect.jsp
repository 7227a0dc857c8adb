<%@ include file="/WEB-INF/jsp/header.jspf" %>
<fb:redirect url="<c:out value="${url}"/>"/>
