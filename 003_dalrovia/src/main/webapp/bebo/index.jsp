<%-- the canvas's own address (the callback URL) shows the home page, with the platform's parameters --%>
<jsp:forward page="index.htm"/>
