/*
 * 页面侧的壳脚本：注入皮肤、设置 HSL 变量，定义 window.__shell，
 * 把视频事件经 ShellBridge.event(JSON) 报给原生。
 * 文档开始与页面完成时各跑一次：样式只插一次，监听只挂一次。
 */
(function () {
  var w = window, d = document;
  if (!d.getElementById('__shell_css')) {
    var st = d.createElement('style');
    st.id = '__shell_css';
    st.textContent = w.__SHELL_CSS__ || '';
    (d.head || d.documentElement).appendChild(st);
  }
  var hsl = w.__SHELL_HSL__ || {}, rs = d.documentElement.style;
  rs.setProperty('--shell-h', String(hsl.h));
  rs.setProperty('--shell-s', hsl.s + '%');
  rs.setProperty('--shell-l', hsl.l + '%');
  if (w.__shell) return;

  var armed = false, holding = false, held = [];

  function send(o) {
    try { if (w.ShellBridge) w.ShellBridge.event(JSON.stringify(o)); } catch (e) {}
  }
  // 由壳暂停的视频：其 pause 事件不上报，并在 release 时续播。
  function quietPause(v) {
    if (held.indexOf(v) < 0) held.push(v);
    if (!v.paused) { v.__shellQuiet = true; v.pause(); }
  }
  function isVideo(t) { return t && t.tagName === 'VIDEO'; }
  function on(type, fn) {
    d.addEventListener(type, function (ev) { if (isVideo(ev.target)) fn(ev.target); }, true);
  }

  on('play', function (v) {
    var first = !v.__shellPlayed;
    v.__shellPlayed = true;
    if (holding) { quietPause(v); return; }
    if (armed && first) { holding = true; quietPause(v); send({ e: 'preroll' }); return; }
    send({ e: 'play' });
  });
  on('playing', function () { if (!holding) send({ e: 'playing' }); });
  on('pause', function (v) {
    if (v.__shellQuiet) { v.__shellQuiet = false; return; }
    var r = v.getBoundingClientRect();
    send({ e: 'pause', x: r.left, y: r.top, w: r.width, h: r.height,
      d: v.duration || 0, t: v.currentTime || 0, ended: !!v.ended, seeking: !!v.seeking });
  });
  on('waiting', function () { send({ e: 'waiting' }); });
  on('seeking', function () { send({ e: 'seeking' }); });
  on('ended', function () { send({ e: 'ended' }); });

  function nav() { send({ e: 'nav' }); }
  ['pushState', 'replaceState'].forEach(function (k) {
    var orig = history[k];
    history[k] = function () { var r = orig.apply(this, arguments); nav(); return r; };
  });
  w.addEventListener('popstate', nav);
  function fs() { send({ e: 'fs', on: !!(d.fullscreenElement || d.webkitFullscreenElement) }); }
  d.addEventListener('fullscreenchange', fs);
  d.addEventListener('webkitfullscreenchange', fs);

  w.__shell = {
    arm: function (ready) { armed = !!ready; },
    hold: function () {
      holding = true;
      Array.prototype.forEach.call(d.querySelectorAll('video'), function (v) { if (!v.paused) quietPause(v); });
    },
    release: function () {
      holding = false;
      var list = held;
      held = [];
      list.forEach(function (v) { v.__shellQuiet = false; var p = v.play(); if (p && p.catch) p.catch(function () {}); });
    },
    exitWebFullscreen: function () {
      var x = d.exitFullscreen || d.webkitExitFullscreen;
      if ((d.fullscreenElement || d.webkitFullscreenElement) && x) x.call(d);
    }
  };
})();
