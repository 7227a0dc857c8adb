<%@ include file="header.jspf" %>
<html>
<head><title>New game</title></head>
<body>
<h1>New game</h1>
<form:form id="form" method="post" action="new_game.htm">
  <form:errors cssClass="error"/>
  <p>Opponent (e-mail or nick name) <form:input path="opponent" autocomplete="off" list="opponents"/></p>
  <datalist id="opponents"></datalist>
  <p>or the computer
    <form:select path="aiOpponent">
      <form:option value="" label="-"/>
      <c:forEach var="ai" items="${ai}">
        <form:option value="${ai.email}" label="${ai.nickName}"/>
      </c:forEach>
    </form:select>
  </p>
  <p><input type="submit" value="Start"/></p>
</form:form>
<p><a href="home.htm">Home</a></p>
<script type="text/javascript">
// offers the users whose nick starts with what is typed: opponents.htm answers <ul><li>nick</li>...</ul>
document.getElementById('opponent').oninput = function() {
  var typed = this.value, list = document.getElementById('opponents');
  if (typed.length < 1) return;
  var xhr = new XMLHttpRequest();
  xhr.open('GET', 'opponents.htm?opponent=' + encodeURIComponent(typed));
  xhr.onload = function() {
    var found = document.createElement('div'), items;
    found.innerHTML = xhr.responseText;
    items = found.getElementsByTagName('li');
    list.innerHTML = '';
    for (var i = 0; i < items.length; i++) {
      var option = document.createElement('option');
      option.value = items[i].textContent;
      list.appendChild(option);
    }
  };
  xhr.send();
};
</script>
</body>
</html>
