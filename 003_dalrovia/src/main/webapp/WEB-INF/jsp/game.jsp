<%@ include file="header.jspf" %>
<%-- In a canvas (system set) the calls go relative to the canvas page, which the platform passes on
     to the application; the script and style come from the application's own address. --%>
<c:set var="app" value="${empty system ? '' : 'http://'}${domain}${ctx}"/>
<html>
<head>
<title><c:out value="${name}"/></title>
<%-- The bots read the client id from the first CLIENT_ID on the page: keep this line first. --%>
<script type="text/javascript">
var CLIENT_ID = '${clientid}';
var GAME_ID = ${id};
var GAME = {
  clientId: CLIENT_ID,
  id: GAME_ID,
  base: '<c:if test="${empty system}">${ctx}/</c:if>',
  playerId: '${player.user.id}',
  updateUrl: '${view == "quick_game.htm" ? "quick_game_update.htm" : "game_update.htm"}',
  leaveView: '${empty leave_view ? "index.htm" : leave_view}',
  loggerAjax: ${logger_ajax == true},
  titleOff: '<c:out value="${titleOff}"/>',
  trackWidth: ${size.cardWidth * 14},
  trackHeight: ${size.cardHeight * 2},
  cardNames: {<c:forEach var="type" items="${cardTypes}" varStatus="s">'${type.value}': '${type.key}'${s.last ? '' : ', '}</c:forEach>}
};
</script>
<link rel="stylesheet" type="text/css" href="${app}/css/game.css"/>
<style type="text/css">
.card { width: ${size.cardWidth}px; height: ${size.cardHeight}px; margin: 0 ${size.cardPad}px ${size.cardVert}px 0;
  font-size: ${size.cardHeight < 40 ? 8 : size.cardHeight / 5}px; }
.zone { min-height: ${size.cardHeight + size.cardVert}px; }
</style>
</head>
<body>
<h1><c:out value="${name}"/></h1>

<div id="side_op" class="side">
  <h2><c:out value="${opponent.user.nickName}"/> <span class="status" id="${opponent.user.id}_status">${opponent.status}</span>
    <span class="turn" id="turn_op"></span></h2>
  <p class="notice" id="notice_op"></p>
  <table class="zones">
    <tr><th>Hand</th><td><div class="zone" id="zone_hand_op"></div></td></tr>
    <tr><th>Battle</th><td><div class="zone" id="zone_battle_op"></div></td></tr>
    <tr><th>Distance</th><td><div class="zone" id="zone_distance_op"></div></td></tr>
    <tr><th>Safeties</th><td><div class="zone" id="zone_safety_op"></div></td></tr>
  </table>
</div>

<div id="middle">
  <table class="zones">
    <tr><th>Stock</th><td><div class="zone" id="zone_stock" title="Pick up a card"></div></td>
      <th>Discard</th><td><div class="zone" id="zone_discard" title="Discard the selected card"></div></td></tr>
  </table>
  <div id="track"><img id="track_image" alt="track"/><span class="car" id="car_op"><c:out value="${opponent.user.nickName}"/></span><span class="car" id="car"><c:out value="${player.user.nickName}"/></span></div>
  <p id="distances"></p>
</div>

<div id="side" class="side">
  <table class="zones">
    <tr><th>Safeties</th><td><div class="zone" id="zone_safety"></div></td></tr>
    <tr><th>Distance</th><td><div class="zone" id="zone_distance"></div></td></tr>
    <tr><th>Battle</th><td><div class="zone" id="zone_battle"></div></td></tr>
    <tr><th>Hand</th><td><div class="zone" id="zone_hand"></div></td></tr>
  </table>
  <p id="controls">
    <button type="button" id="pickup">Pick up</button>
    <button type="button" id="play">Play</button>
    <button type="button" id="discard">Discard</button>
  </p>
  <p class="notice" id="notice"></p>
  <h2><c:out value="${player.user.nickName}"/> <span class="status" id="${player.user.id}_status">${player.status}</span>
    <span class="turn" id="turn"></span></h2>
</div>

<p id="refusal" class="refusal"></p>
<div id="extend" class="question">Extend the race to 1000?
  <button type="button" id="extend_yes">Yes</button> <button type="button" id="extend_no">No</button></div>
<div id="hand_over" class="question"><span id="hand_over_text"></span>
  <button type="button" id="next_hand">Next hand</button></div>

<div id="coach">
  <label><input type="checkbox" id="show_hint"/> Coach's hint</label>
  <div id="hint"><p id="hint_text"></p><ol id="hint_logic"></ol></div>
</div>

<table id="scores">
  <tr><th></th><th><c:out value="${player.user.nickName}"/></th><th><c:out value="${opponent.user.nickName}"/></th></tr>
  <tr><td>Distance</td><td id="score_distance"></td><td id="score_distance_op"></td></tr>
  <tr><td>Safeties</td><td id="score_safeties"></td><td id="score_safeties_op"></td></tr>
  <tr><td>All 4 safeties</td><td id="score_all4safeties"></td><td id="score_all4safeties_op"></td></tr>
  <tr><td>Coups fourr&eacute;s</td><td id="score_coupfourre"></td><td id="score_coupfourre_op"></td></tr>
  <tr><td>Extension</td><td id="score_extension"></td><td id="score_extension_op"></td></tr>
  <tr><td>Trip complete</td><td id="score_complete"></td><td id="score_complete_op"></td></tr>
  <tr><td>Safe trip</td><td id="score_safetrip"></td><td id="score_safetrip_op"></td></tr>
  <tr><td>Delayed action</td><td id="score_delayed"></td><td id="score_delayed_op"></td></tr>
  <tr><td>Shut-out</td><td id="score_shutout"></td><td id="score_shutout_op"></td></tr>
  <tr><td>Hand</td><td id="score_hand"></td><td id="score_hand_op"></td></tr>
  <tr><td>Game</td><td id="score_game"></td><td id="score_game_op"></td></tr>
  <tr><td>Games won</td><td id="games_won"></td><td id="games_won_op"></td></tr>
</table>
<p id="counters"></p>

<p>
  <c:if test="${not empty sizes}">Card size:
    <c:forEach var="s" items="${sizes}">
      <c:choose>
        <c:when test="${s == size}"><b>${s}</b></c:when>
        <c:otherwise><a href="${view}?id=${id}&amp;size=${s}">${s}</a></c:otherwise>
      </c:choose>
    </c:forEach> |
  </c:if>
  <button type="button" id="leave">Leave the game</button>
</p>

<script type="text/javascript" src="${app}/js/game.js"></script>
</body>
</html>
