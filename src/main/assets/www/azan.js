// The Azan page: shows the app's azan state and sends the settings to the app's bridge,
// MasoomeenApp. Each page holds only its own words, in #words; this script does the rest.
(function () {
  'use strict';
  var w = JSON.parse(document.getElementById('words').textContent);
  var app = window.MasoomeenApp;
  var main = document.querySelector('main');
  if (!app) { main.textContent = w.outside; return; }

  var rows = '';
  for (var i = 0; i < 5; i++) {
    rows += '<tr><td>' + w.names[i] + '</td><td><input type="checkbox" name="on' + i + '"' + (i < 4 ? ' checked' : '') + '></td>' +
        '<td><input type="number" name="off' + i + '" min="-30" max="30" value="0"></td></tr>';
  }
  main.innerHTML =
      '<section><p data-show="noplace">' + w.noplace + '</p>' +
      '<p data-show="notify">' + w.notifyOn + '</p>' +
      '<p data-show="!notify">' + w.notifyOff + ' <button data-call="azanAskNotifications">' + w.allow + '</button></p>' +
      '<p data-show="exact">' + w.exactOn + '</p>' +
      '<p data-show="!exact">' + w.exactOff + ' <button data-call="azanOpenAlarmSettings">' + w.allow + '</button></p>' +
      '<p>' + w.audio + ': <span id="audio"></span> <button data-call="azanDownload">' + w.download + '</button></p>' +
      '<p data-show="next">' + w.next + ': <span id="next"></span></p>' +
      '<p data-show="!next">' + w.none + '</p>' +
      '<p data-show="playing"><button data-call="azanStop">' + w.stop + '</button></p></section>' +
      '<form><label><input type="checkbox" name="enabled"> ' + w.enabled + '</label>' +
      '<label>' + w.place + ' <input name="place"></label>' +
      '<label>' + w.lat + ' <input name="lat" type="number" step="any" min="-90" max="90"></label>' +
      '<label>' + w.lng + ' <input name="lng" type="number" step="any" min="-180" max="180"></label>' +
      '<button type="button" id="locate">' + w.locate + '</button>' +
      '<label>' + w.method + ' <select name="method"><option value="pk">' + w.methods[0] + '</option>' +
      '<option value="qum">' + w.methods[1] + '</option><option value="tehran">' + w.methods[2] + '</option></select></label>' +
      '<table><tr><th></th><th>' + w.on + '</th><th>' + w.minutes + '</th></tr>' + rows + '</table>' +
      '<label><input type="checkbox" name="silent"> ' + w.silent + '</label>' +
      '<button type="button" id="save">' + w.save + '</button> <button type="button" id="test">' + w.test + '</button></form>';
  var f = main.querySelector('form').elements;

  function show(state) {
    var st = state.status || {}, s = state.settings, audio = st.audio || {};
    var flags = {noplace: !s, notify: st.notify, exact: st.exact, next: !!st.next, playing: st.playing};
    main.querySelectorAll('[data-show]').forEach(function (el) {
      var key = el.getAttribute('data-show'), not = key.charAt(0) === '!';
      el.hidden = !flags[not ? key.substring(1) : key] !== not;
    });
    document.getElementById('audio').textContent = (w.states[audio.state] || '') +
        (audio.bytes ? ' (' + Math.round(audio.bytes / 1024) + ' KB)' : '') + (audio.error ? ' · ' + audio.error : '');
    document.getElementById('next').textContent = st.next ? w.names[st.next.i] + ' ' +
        new Date(st.next.at).toLocaleTimeString(w.lang === 'rur' ? 'en' : w.lang, {hour: '2-digit', minute: '2-digit'}) : '';
    if (!s) return;
    f.enabled.checked = s.enabled;
    f.place.value = s.place;
    f.lat.value = s.lat;
    f.lng.value = s.lng;
    f.method.value = s.method;
    f.silent.checked = s.silent;
    for (var i = 0; i < 5; i++) {
      f['on' + i].checked = s.on[i];
      f['off' + i].value = s.offsets[i];
    }
  }

  function refresh() { show(JSON.parse(app.azanState())); }

  function settings() {
    var lat = parseFloat(f.lat.value), lng = parseFloat(f.lng.value), on = [], offsets = [];
    for (var i = 0; i < 5; i++) {
      on.push(f['on' + i].checked);
      offsets.push(parseInt(f['off' + i].value, 10) || 0);
    }
    return JSON.stringify({enabled: f.enabled.checked, lat: lat, lng: lng,
      placeId: isNaN(lat) || isNaN(lng) ? '' : lat.toFixed(2) + ',' + lng.toFixed(2),
      place: f.place.value, tz: Intl.DateTimeFormat().resolvedOptions().timeZone, near: '',
      method: f.method.value, offsets: offsets, on: on, silent: f.silent.checked,
      lang: w.lang, path: w.path, names: w.names, azan: w.azan, close: w.close});
  }

  main.addEventListener('click', function (e) {
    var call = e.target.getAttribute('data-call');
    if (call) {
      app[call]();
      setTimeout(refresh, 1000);
    } else if (e.target.id === 'save') {
      show(JSON.parse(app.azanSave(settings())));
    } else if (e.target.id === 'test') {
      app.azanTest(settings());
      setTimeout(refresh, 1000);
    } else if (e.target.id === 'locate') {
      navigator.geolocation.getCurrentPosition(function (p) {
        f.lat.value = p.coords.latitude.toFixed(4);
        f.lng.value = p.coords.longitude.toFixed(4);
      });
    }
  });
  window.addEventListener('m14-app', refresh);
  refresh();
})();
