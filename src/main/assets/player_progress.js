// Posts the page video's position to "FenreRenProgress" every 5 s, on pause and at the end, and
// answers the app's {"flush":true} with the latest position. window.__fenrerenTrackedEpisode is
// set by the app before this script.
(function () {
  if (window.__fenrerenProgress || !window.FenreRenProgress) return;
  window.__fenrerenProgress = true;
  function post(flush) {
    var v = document.querySelector("video");
    if (!v || !isFinite(v.duration) || v.duration <= 0) return;
    window.FenreRenProgress.postMessage(JSON.stringify({position_ms: Math.round(v.currentTime * 1000),
      duration_ms: Math.round(v.duration * 1000), flush: !!flush, episode: !!window.__fenrerenTrackedEpisode}));
  }
  window.FenreRenProgress.onmessage = function () { post(true); };
  setInterval(function () { post(false); }, 5000);
  document.addEventListener("pause", function () { post(true); }, true);
  document.addEventListener("ended", function () { post(true); }, true);
})();
