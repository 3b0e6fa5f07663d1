// Keeps a chosen text track showing when the page's player resets its tracks after a reload.
(function () {
  if (window.__fenrerenSubtitleRecovery) return;
  window.__fenrerenSubtitleRecovery = true;
  var wanted = null;
  document.addEventListener("change", function (event) {
    var list = event.target;
    if (!list || !list.length) return;
    for (var i = 0; i < list.length; i++) if (list[i].mode === "showing") wanted = list[i].label || list[i].language;
  }, true);
  document.addEventListener("loadedmetadata", function (event) {
    var v = event.target;
    if (!wanted || !v || !v.textTracks) return;
    for (var i = 0; i < v.textTracks.length; i++) {
      var track = v.textTracks[i];
      if ((track.label || track.language) === wanted) track.mode = "showing";
    }
  }, true);
})();
