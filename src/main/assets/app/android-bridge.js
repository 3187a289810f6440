// Narration through Android's offline voices: a speechSynthesis-like object over NNEAndroid.
// MainActivity answers through window.nneNativeSpeech(type, id, offset, length, error).
(function () {
  'use strict';
  var bridge = window.NNEAndroid;
  if (!bridge || window.nneSpeech) return;
  var listeners = {}, utterances = {}, serial = 0;
  function info() {
    try { return JSON.parse(bridge.voices()); } catch (e) { return { voices: [], message: 'The Android speech engine is unavailable.' }; }
  }
  window.nneSpeech = {
    speaking: false,
    getVoices: function () { return info().voices || []; },
    message: function () { return info().message || ''; },
    speak: function (utterance) {
      var id = 'speech-' + (++serial);
      utterances[id] = utterance;
      bridge.speak(id, utterance.text || '', utterance.voiceURI || '', utterance.rate || 1, utterance.pitch || 1);
    },
    cancel: function () { utterances = {}; this.speaking = false; bridge.cancel(); },
    addEventListener: function (type, listener) { (listeners[type] = listeners[type] || []).push(listener); },
    openVoiceSettings: function () { bridge.voiceSettings(); }
  };
  window.nneNativeSpeech = function (type, id, offset, length, error) {
    var utterance = utterances[id];
    var event = { type: type, utterance: utterance, charIndex: offset, charLength: length, error: error };
    if (type === 'start') window.nneSpeech.speaking = true;
    if (type === 'end' || type === 'error') { window.nneSpeech.speaking = false; delete utterances[id]; }
    (listeners[type] || []).forEach(function (listener) { listener(event); });
    if (utterance && typeof utterance['on' + type] === 'function') utterance['on' + type](event);
  };
})();
