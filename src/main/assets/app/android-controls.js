// The app's settings panel: app updates, website content, usage sharing, appearance and study
// backup. It stands in for a website pack's app-controls bundle and talks to Android through
// NNEAndroid; Android answers through the window.nne…Status functions below.
(function () {
  'use strict';
  var bridge = window.NNEAndroid, panel = document.getElementById('settings');
  if (!bridge || !panel) return;
  var themes = ['auto', 'light', 'sepia', 'rose', 'mist', 'dark', 'black', 'ocean', 'burgundy', 'ivory', 'plum', 'slate', 'midnight'];
  panel.innerHTML =
    '<h2>Settings</h2>' +
    '<fieldset><legend>Appearance</legend><label>Theme <select id="theme">' +
    themes.map(function (t) { return '<option value="' + t + '">' + t.charAt(0).toUpperCase() + t.slice(1) + '</option>'; }).join('') +
    '</select></label></fieldset>' +
    '<fieldset><legend>App updates</legend><p>Installed: <span id="update-version"></span></p><p id="update-status" role="status"></p>' +
    '<progress id="update-progress" max="100" hidden></progress>' +
    '<button id="update-check">Check</button> <button id="update-download">Download</button> <button id="update-install">Install</button>' +
    '<label><input type="checkbox" id="update-auto"> Automatic updates</label><label><input type="checkbox" id="update-cell"> Use mobile data</label></fieldset>' +
    '<fieldset><legend>Website content</legend><p>Reader: <span id="content-version"></span></p><p id="content-status" role="status"></p>' +
    '<progress id="content-progress" max="100" hidden></progress><button id="content-check">Check</button>' +
    '<label><input type="checkbox" id="content-auto"> Check automatically</label></fieldset>' +
    '<fieldset><legend>Usage sharing</legend><label><input type="checkbox" id="usage-on"> Share a daily pseudonymous usage report</label>' +
    '<p id="usage-status" role="status"></p></fieldset>' +
    '<fieldset><legend>Study backup</legend><button id="backup-export">Export</button> ' +
    '<label>Import <input type="file" id="backup-import" accept=".json,application/json,text/plain"></label><p id="backup-status" role="status"></p></fieldset>';
  function $(id) { return document.getElementById(id); }
  function parse(state) { try { return typeof state === 'string' ? JSON.parse(state) : state || {}; } catch (e) { return {}; } }
  function progress(element, state) { element.hidden = state.status !== 'downloading'; element.value = state.progress || 0; }

  window.nneUpdateStatus = function (state) {
    state = parse(state);
    $('update-version').textContent = state.installedVersion || '';
    $('update-status').textContent = state.message || '';
    progress($('update-progress'), state);
    $('update-check').disabled = state.busy;
    $('update-download').disabled = state.busy || !state.offeredVersion || state.ready;
    $('update-install').disabled = state.busy || !state.ready || state.installing;
    $('update-auto').checked = state.automatic;
    $('update-cell').checked = state.cellular;
  };
  $('update-check').onclick = function () { bridge.checkUpdates(); };
  $('update-download').onclick = function () { bridge.downloadUpdate(); };
  $('update-install').onclick = function () { bridge.installUpdate(); };
  $('update-auto').onchange = $('update-cell').onchange = function () {
    bridge.updatePreferences($('update-auto').checked, $('update-cell').checked);
  };

  window.nneContentStatus = function (state) {
    state = parse(state);
    $('content-version').textContent = (state.versionName || state.version || '') + ' (revision ' + state.revision + ')';
    $('content-status').textContent = state.message || '';
    progress($('content-progress'), state);
    $('content-check').disabled = state.busy;
    $('content-auto').checked = state.automatic;
  };
  $('content-check').onclick = function () { bridge.checkContent(); };
  $('content-auto').onchange = function () { bridge.setContentAutomatic($('content-auto').checked); };

  window.nneUsageStatus = function (state) {
    state = parse(state);
    $('usage-on').checked = state.enabled;
    $('usage-status').textContent = !state.enabled ? 'Off: nothing is sent.'
      : state.lastReportedDay ? 'On. Last report: ' + state.lastReportedDay + ' (UTC).' : 'On. No report sent yet.';
  };
  $('usage-on').onchange = function () { bridge.setUsageSharing($('usage-on').checked); };

  // With push, the theme chosen here is sent to Android first; the colours are read back after.
  window.phoneAppearanceSync = function (push) {
    if (push) {
      bridge.applyAppearance(JSON.stringify({ theme: $('theme').value }));
      setTimeout(function () { window.phoneAppearanceSync(false); }, 200);
      return;
    }
    var state = parse(bridge.appearanceState()), style = document.documentElement.style;
    ['page', 'surface', 'ink', 'muted', 'accent'].forEach(function (role) { if (state[role]) style.setProperty('--' + role, state[role]); });
    if (state.theme) $('theme').value = state.theme;
  };
  $('theme').onchange = function () { window.phoneAppearanceSync(true); };

  window.nneBackupStatus = function (ok, message) {
    $('backup-status').textContent = message;
    $('backup-status').className = ok ? '' : 'failed';
  };
  $('backup-export').onclick = function () {
    bridge.exportStudy(JSON.stringify({ format: 'nne-study-backup', version: 1, reader: window.nneStudy.read() }));
  };
  $('backup-import').onchange = function () {
    var file = this.files && this.files[0];
    if (!file) return;
    var reader = new FileReader();
    reader.onload = function () {
      var backup = parse(reader.result);
      if (backup.format !== 'nne-study-backup' || !backup.reader || typeof backup.reader !== 'object') {
        window.nneBackupStatus(false, 'This file is not a study backup.');
      } else {
        window.nneStudy.restore(backup.reader);
        window.nneBackupStatus(true, 'Study restored from the backup.');
      }
    };
    reader.readAsText(file);
    this.value = '';
  };

  window.nneUpdateStatus(bridge.updateState());
  window.nneContentStatus(bridge.contentState());
  window.nneUsageStatus(bridge.usageState());
  window.phoneAppearanceSync(false);
  document.documentElement.classList.add('android');
})();
