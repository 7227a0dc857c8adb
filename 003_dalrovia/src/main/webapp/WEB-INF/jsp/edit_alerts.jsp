<%@ include file="header.jspf" %>
<html>
<head><title>Alerts</title></head>
<body>
<h1>Alerts</h1>
<p>How to tell you it is your turn, lowest priority first.</p>
<form:form id="form" method="post" action="changealerts.htm">
  <form:errors cssClass="error"/>
  <table id="alerts">
    <tr><th>Priority</th><th>Provider</th><th>Address</th><th>Enabled</th><th>Repeat</th></tr>
    <c:forEach var="pref" items="${command.prefs}" varStatus="row">
      <tr>
        <td><select name="pref.${row.index}.priority">
          <c:forEach var="p" begin="1" end="${highestPriority + 1}"><option${p == pref.priority ? ' selected' : ''}>${p}</option></c:forEach>
        </select></td>
        <td><select name="pref.${row.index}.provider">
          <c:forEach var="provider" items="${providers}"><option${provider == pref.provider ? ' selected' : ''}>${provider}</option></c:forEach>
        </select></td>
        <td><input name="pref.${row.index}.address" value="<c:out value="${pref.address}"/>"/></td>
        <td><input type="checkbox" name="pref.${row.index}.enabled" value="true"${pref.enabled ? ' checked' : ''}/></td>
        <td><select name="pref.${row.index}.intervals">
          <c:forEach var="interval" items="${INTERVALS}"><option value="${interval}"${interval == (empty pref.intervals ? '0' : pref.intervals) ? ' selected' : ''}>${INTERVAL_LABEL[interval]}</option></c:forEach>
        </select></td>
      </tr>
    </c:forEach>
    <tr>
      <td><select name="pref.${nextId}.priority">
        <c:forEach var="p" begin="1" end="${highestPriority + 1}"><option${p == highestPriority + 1 ? ' selected' : ''}>${p}</option></c:forEach>
      </select></td>
      <td><select name="pref.${nextId}.provider">
        <option value="">(add)</option>
        <c:forEach var="provider" items="${providers}"><option>${provider}</option></c:forEach>
      </select></td>
      <td><input name="pref.${nextId}.address"/></td>
      <td><input type="checkbox" name="pref.${nextId}.enabled" value="true" checked/></td>
      <td><select name="pref.${nextId}.intervals">
        <c:forEach var="interval" items="${INTERVALS}"><option value="${interval}">${INTERVAL_LABEL[interval]}</option></c:forEach>
      </select></td>
    </tr>
  </table>
  <p><input type="submit" value="Save"/></p>
</form:form>
<p><a href="view_profile.htm">Profile</a></p>
</body>
</html>
