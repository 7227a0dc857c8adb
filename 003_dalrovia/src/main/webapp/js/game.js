/*
 * The game page's client. It lays out the table from do_layout.htm, polls run_turn.htm and applies
 * its events, and sends the player's moves (do_pickup, do_play, do_discard, do_extend, do_control).
 * Its settings come from the page, in GAME (game.jsp). Requests go one at a time, in order.
 */
(function () {
  var G = window.GAME;
  var ZONES = ['hand_op', 'battle_op', 'distance_op', 'safety_op', 'stock', 'discard',
               'battle', 'distance', 'safety', 'hand'];
  var zones = {};      // zone name to card ids, bottom first
  var reveal = {};     // card id to type name, for the cards this player may see
  var coups = {};      // ids of the safeties played as coups fourrés
  var scores = [{}, {}];
  var extended = false;
  var selected = null; // id of the selected hand card
  var hint = null;
  var myTurn = false;
  var proceedNext = false;
  var handOver = false;  // the hand is complete, the next one not yet started
  var gameOver = false;
  var queue = [];
  var busy = false;
  var stopped = false;
  var pollTimer = null;
  var active = false;  // the player did something since the last status update

  function $(id) {
    return document.getElementById(id);
  }

  function text(id, value) {
    $(id).textContent = value;
  }

  function show(id, visible) {
    $(id).style.display = visible ? '' : 'none';
  }

  /** Sends a line to the server's log (log.htm) when the page has logger_ajax. */
  function log(message) {
    if (G.loggerAjax) {
      var xhr = new XMLHttpRequest();
      xhr.open('GET', G.base + 'log.htm?message=' + encodeURIComponent(CLIENT_ID + ': ' + message), true);
      xhr.send(null);
    }
  }

  // ---------- requests, one at a time ----------

  function send(path, params, handler) {
    queue.push({ path: path, params: params, handler: handler });
    next();
  }

  function next() {
    if (busy || stopped || queue.length === 0) {
      return;
    }
    var call = queue.shift();
    var xhr = new XMLHttpRequest();
    busy = true;
    xhr.open('GET', G.base + call.path + '?cid=' + encodeURIComponent(G.clientId) + call.params, true);
    xhr.onreadystatechange = function () {
      if (xhr.readyState !== 4) {
        return;
      }
      busy = false;
      var response = null;
      try {
        response = JSON.parse(xhr.responseText);
      } catch (e) {
        log(call.path + ' answered ' + xhr.status + ': ' + xhr.responseText.substring(0, 200));
        poll(5000);
      }
      if (response !== null) {
        try {
          call.handler(response);
        } catch (e) {
          log('Error handling ' + call.path + ': ' + e);
          poll(5000);
        }
      }
      next();
    };
    xhr.send(null);
  }

  function poll(delay) {
    clearTimeout(pollTimer);
    pollTimer = setTimeout(function () {
      if (busy || queue.length > 0) {
        poll(delay);
      } else {
        send('run_turn.htm', '', onTurn);
      }
    }, delay);
  }

  /** A move by the player: its answer is read like a turn's. */
  function move(path, params) {
    active = true;
    text('refusal', '');
    clearTimeout(pollTimer);
    log(path + params);
    send(path, params, onTurn);
  }

  // ---------- the table ----------

  function cardElement(id, hidden) {
    var card = document.createElement('div');
    var type = hidden ? null : reveal[id];
    card.className = 'card' + (type ? '' : ' back') + (coups[id] ? ' coup' : '') +
      (id === selected ? ' selected' : '');
    if (type) {
      card.textContent = type;
      card.title = G.cardNames[type] || type;
    }
    card.setAttribute('data-card', id);
    return card;
  }

  function render(zone) {
    var element = $('zone_' + zone);
    var ids = zones[zone] || [];
    element.innerHTML = '';
    if (zone === 'stock' || zone === 'discard') {
      // only the top card, with the size of the pile
      if (ids.length > 0) {
        element.appendChild(cardElement(ids[ids.length - 1], zone === 'stock'));
      }
      var count = document.createElement('span');
      count.className = 'count';
      count.textContent = ids.length;
      element.appendChild(count);
      return;
    }
    for (var i = 0; i < ids.length; i++) {
      element.appendChild(cardElement(ids[i], zone === 'hand_op'));
    }
  }

  function renderAll() {
    for (var i = 0; i < ZONES.length; i++) {
      render(ZONES[i]);
    }
    renderHint();
    renderScores();
    renderTrack();
  }

  function distanceOf(zone) {
    var total = 0;
    var ids = zones[zone] || [];
    for (var i = 0; i < ids.length; i++) {
      total += parseInt(reveal[ids[i]], 10) || 0;
    }
    return total;
  }

  function renderTrack() {
    var w = G.trackWidth, h = G.trackHeight;
    var image = $('track_image');
    var src = G.base + 'track.htm?w=' + w + '&h=' + h + '&e=' + extended;
    if (image.getAttribute('src') !== src) {
      image.setAttribute('src', src);
    }
    // the image's grid: 49 units across, one unit per 25 km from the start line
    var unit = Math.floor(w / 49);
    var start = Math.floor((w - unit * 40) * 6 / 9);
    var mine = distanceOf('distance'), theirs = distanceOf('distance_op');
    $('car').style.left = (start + unit * mine / 25) + 'px';
    $('car').style.top = Math.floor(h * 3 / 4 - 6) + 'px';
    $('car_op').style.left = (start + unit * theirs / 25) + 'px';
    $('car_op').style.top = Math.floor(h / 4 - 6) + 'px';
    text('distances', mine + ' : ' + theirs + ' of ' + (extended ? 1000 : 700));
  }

  function renderScores() {
    var names = ['distance', 'safeties', 'all4safeties', 'coupfourre', 'extension', 'complete',
                 'safetrip', 'delayed', 'shutout', 'hand', 'game'];
    for (var i = 0; i < names.length; i++) {
      text('score_' + names[i], scores[0][names[i]] || 0);
      text('score_' + names[i] + '_op', scores[1][names[i]] || 0);
    }
  }

  function renderHint() {
    var showing = $('show_hint').checked && myTurn && hint;
    show('hint', showing);
    var logic = $('hint_logic');
    logic.innerHTML = '';
    if (showing) {
      var action = { PICKUP: 'Pick up a card', PLAY: 'Play', DISCARD: 'Discard' }[hint.action] || hint.action;
      text('hint_text', action + (hint.card ? ' ' + hint.card : '') + '.');
      var steps = hint.logic || [];
      for (var i = 0; i < steps.length; i++) {
        var step = document.createElement('li');
        step.textContent = steps[i];
        logic.appendChild(step);
      }
    }
  }

  function setTurn(mine) {
    myTurn = mine;
    text('turn', mine ? '(your turn)' : '');
    text('turn_op', mine || handOver ? '' : '(their turn)');
    var buttons = ['pickup', 'play', 'discard'];
    for (var i = 0; i < buttons.length; i++) {
      $(buttons[i]).disabled = !mine;
    }
  }

  function showNotice(notice) {
    text(notice['this'] ? 'notice' : 'notice_op', notice.notice);
  }

  function showStatus(status) {
    for (var key in status) {
      if (status.hasOwnProperty(key) && $(key)) {
        text(key, status[key]);
      }
    }
  }

  // ---------- answers ----------

  function onLayout(layout) {
    if (layout.invalidGame) {
      invalid(layout.invalidGame);
      return;
    }
    zones = layout.zone;
    reveal = layout.reveal;
    coups = {};
    for (var i = 0; i < layout.coup.length; i++) {
      coups[layout.coup[i]] = true;
    }
    scores = layout.score;
    extended = layout.extended;
    proceedNext = layout.proceedNext;
    selected = null;
    hint = null;
    if (layout.novice) {
      $('show_hint').checked = true;
    }
    for (i = 0; i < layout.notices.length; i++) {
      showNotice(layout.notices[i]);
    }
    text('games_won', layout.games_won);
    text('games_won_op', layout.games_won_op);
    text('counters', 'Game ' + layout.game_num + ', hand ' + layout.hand_num);
    setTurn(String(layout.current_player) === G.playerId);
    show('extend', false);
    show('hand_over', handOver);
    renderAll();
    poll(0);
  }

  function onTurn(response) {
    if (response.invalidGame) {
      invalid(response.invalidGame);
      return;
    }
    var events = response.events || [];
    var relayout = false;
    for (var i = 0; i < events.length; i++) {
      relayout = applyEvent(events[i]) || relayout;
      if (events[i].type === 'CARD_MOVED') {
        // only the zones that changed are drawn again, so a click on the others is never lost
        render(events[i].from_area);
        render(events[i].to_area);
      }
    }
    var notices = response.notices || [];
    for (i = 0; i < notices.length; i++) {
      showNotice(notices[i]);
    }
    if (response.denied) {
      text('refusal', response.desc);
      log('refused: ' + response.denied);
    }
    if (response.status) {
      showStatus(response.status);
    }
    if (!response.moreEvents) {
      hint = response.hint || null;
      setTurn(response.enableUI === true);
    }
    renderHint();
    renderScores();
    renderTrack();
    if (relayout) {
      send('do_layout.htm', '', onLayout);
    } else {
      // one card move comes at a time; the rest follow quickly
      poll(response.moreEvents ? 400 : (myTurn ? 5000 : 1000));
    }
  }

  /** Applies one event; answers true when the table should be laid out again. */
  function applyEvent(event) {
    switch (event.type) {
      case 'CARD_MOVED':
        var from = zones[event.from_area] || [];
        var at = from.indexOf(event.card);
        if (at >= 0) {
          from.splice(at, 1);
        }
        zones[event.to_area] = zones[event.to_area] || [];
        zones[event.to_area].push(event.card);
        if (event.cardType) {
          reveal[event.card] = event.cardType;
        }
        if (event.coup) {
          coups[event.card] = true;
        }
        if (event.card === selected) {
          selected = null;
        }
        return false;
      case 'SCORE_CHANGED':
        var score = scores[event['this'] ? 0 : 1];
        for (var key in event.score) {
          if (event.score.hasOwnProperty(key)) {
            score[key] = event.score[key];
          }
        }
        return false;
      case 'PLAYER_CHANGED':
        if (event['this']) {
          proceedNext = event.proceedNext;
          if (proceedNext) {
            show('next_hand', false);
            text('hand_over_text', 'Waiting for the other player to go on.');
          }
        }
        return false;
      case 'TURN_CHANGED':
        setTurn(String(event.player) === G.playerId);
        return false;
      case 'HAND_CHANGED':
        extended = event.distance !== 700;
        return false;
      case 'ASK_EXTEND':
        show('extend', true);
        return false;
      case 'HAND_COMPLETE':
      case 'GAME_COMPLETE':
        // sent again on every poll until the next hand starts
        var first = !handOver;
        handOver = true;
        gameOver = gameOver || event.type === 'GAME_COMPLETE';
        show('extend', false);
        show('next_hand', !proceedNext);
        $('next_hand').textContent = gameOver ? 'Next game' : 'Next hand';
        text('hand_over_text', proceedNext ? 'Waiting for the other player to go on.' :
          (gameOver ? 'The game is over.' : 'The hand is over.'));
        // the layout has the hand's full scores
        return first;
      case 'NEW_HAND':
        handOver = gameOver = false;
        return true;
      default:
        return false;
    }
  }

  function invalid(reason) {
    stopped = true;
    clearTimeout(pollTimer);
    setTurn(false);
    text('refusal', 'This page is no longer connected to the game (' + reason + '). Reload it to play on.');
    log('invalid game: ' + reason);
  }

  // ---------- the player's moves ----------

  function selectedParam() {
    if (selected === null) {
      text('refusal', 'Select a card in your hand first.');
      return null;
    }
    return '&card=id_' + selected;
  }

  // a double-click plays the card: the first click re-renders the hand, so the second lands on a
  // new element and no dblclick event comes; the second click's detail is 2
  $('zone_hand').onclick = function (e) {
    var id = e.target.getAttribute('data-card');
    if (id !== null && e.detail === 2) {
      selected = id;
      move('do_play.htm', '&card=id_' + id);
    } else if (id !== null) {
      selected = (selected === id ? null : id);
      render('hand');
    }
  };
  $('zone_stock').onclick = $('pickup').onclick = function () {
    move('do_pickup.htm', '');
  };
  $('play').onclick = function () {
    var param = selectedParam();
    if (param) {
      move('do_play.htm', param);
    }
  };
  $('zone_discard').onclick = $('discard').onclick = function () {
    var param = selectedParam();
    if (param) {
      move('do_discard.htm', param);
    }
  };
  $('extend_yes').onclick = function () {
    show('extend', false);
    move('do_extend.htm', '&extend=true');
  };
  $('extend_no').onclick = function () {
    show('extend', false);
    move('do_extend.htm', '&extend=false');
  };
  $('next_hand').onclick = function () {
    show('next_hand', false);
    move('do_control.htm', '&control=' + (gameOver ? 'next_game' : 'next_hand'));
  };
  $('show_hint').onclick = renderHint;
  $('leave').onclick = function () {
    stopped = true;
    clearTimeout(pollTimer);
    var xhr = new XMLHttpRequest();
    xhr.open('GET', G.base + 'leave_game.htm?cid=' + encodeURIComponent(G.clientId) + '&id=' + G.id, true);
    xhr.onreadystatechange = function () {
      if (xhr.readyState === 4) {
        window.location.href = G.leaveView;
      }
    };
    xhr.send(null);
  };

  // ---------- the players' status, and the title while it is the player's turn ----------

  document.onmousemove = document.onkeydown = function () {
    active = true;
  };

  function updateStatus() {
    var xhr = new XMLHttpRequest();
    xhr.open('GET', G.base + G.updateUrl + '?cid=' + encodeURIComponent(G.clientId) + '&active=' + active, true);
    active = false;
    xhr.onreadystatechange = function () {
      if (xhr.readyState === 4 && xhr.status === 200) {
        try {
          showStatus(JSON.parse(xhr.responseText));
        } catch (e) {
          log('status update: ' + e);
        }
      }
    };
    xhr.send(null);
  }

  var title = document.title;
  setInterval(function () {
    document.title = (myTurn && !stopped && !document.hasFocus() && document.title === title) ? G.titleOff : title;
  }, 1000);
  setInterval(function () {
    if (!stopped) {
      updateStatus();
    }
  }, 20000);

  window.onerror = function (message, source, line) {
    log('error: ' + message + ' at ' + source + ':' + line);
  };

  show('extend', false);
  show('hand_over', false);
  send('do_layout.htm', '', onLayout);
})();
