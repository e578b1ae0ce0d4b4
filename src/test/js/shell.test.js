// Node test of the page script: node --test src/test/js/
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const src = fs.readFileSync(path.join(__dirname, '../../main/assets/shell.js'), 'utf8');

function page() {
  const dom = new JSDOM('<!doctype html><html><head></head><body><video></video></body></html>', { runScripts: 'outside-only' });
  const w = dom.window, events = [];
  w.ShellBridge = { event: (json) => events.push(JSON.parse(json)) };
  w.__SHELL_CSS__ = 'video{}';
  w.__SHELL_HSL__ = { h: 8, s: 80, l: 54 };
  const v = w.document.querySelector('video');
  // jsdom plays no media: play()/pause() flip `paused` and fire the events that a browser fires.
  let paused = true;
  Object.defineProperty(v, 'paused', { get: () => paused });
  v.play = () => { paused = false; v.dispatchEvent(new w.Event('play')); };
  v.pause = () => { paused = true; v.dispatchEvent(new w.Event('pause')); };
  w.eval(src);
  return { w, v, events };
}

test('an armed first play asks for a preroll and plays on at release', () => {
  const { w, v, events } = page();
  w.__shell.arm(true);
  v.play();
  assert.deepStrictEqual(events, [{ e: 'preroll' }]);
  assert.strictEqual(v.paused, true);
  w.__shell.release();
  assert.strictEqual(v.paused, false);
  v.pause();
  v.play();
  assert.deepStrictEqual(events.map((e) => e.e), ['preroll', 'play', 'pause', 'play']);
});

test('a user pause reports the rectangle and times; a hold pauses without a report', () => {
  const { w, v, events } = page();
  v.getBoundingClientRect = () => ({ left: 10, top: 20, width: 320, height: 180 });
  Object.defineProperty(v, 'duration', { value: 100 });
  Object.defineProperty(v, 'currentTime', { value: 42 });
  v.play();
  v.pause();
  assert.deepStrictEqual(events[1],
    { e: 'pause', x: 10, y: 20, w: 320, h: 180, d: 100, t: 42, ended: false, seeking: false });
  v.play();
  w.__shell.hold();
  v.play();
  assert.strictEqual(v.paused, true);
  w.__shell.release();
  assert.strictEqual(v.paused, false);
  assert.deepStrictEqual(events.map((e) => e.e), ['play', 'pause', 'play', 'play']);
});

test('a second run adds no second style tag or listener', () => {
  const { w, v, events } = page();
  w.eval(src);
  v.play();
  assert.deepStrictEqual(events, [{ e: 'play' }]);
  assert.strictEqual(w.document.querySelectorAll('style').length, 1);
  assert.strictEqual(w.document.documentElement.style.getPropertyValue('--shell-s'), '80%');
});
