<% response.sendRedirect("home.htm"); %>
