// Audio defaults for the page's videos: full volume, not muted, when playback starts.
(function () {
  if (window.__fenrerenAudioDefaults) return;
  window.__fenrerenAudioDefaults = true;
  document.addEventListener("playing", function (event) {
    var v = event.target;
    if (!v || v.tagName !== "VIDEO" || v.__fenrerenAudio) return;
    v.__fenrerenAudio = true;
    v.volume = 1;
    v.muted = false;
  }, true);
})();
