// On the player origin: starts the video once it can play, muted first if the page refuses.
(function () {
  if (window.__fenrerenAutostart) return;
  window.__fenrerenAutostart = true;
  document.addEventListener("canplay", function (event) {
    var v = event.target;
    if (!v || v.tagName !== "VIDEO" || !v.paused) return;
    var started = v.play();
    if (started && started.catch) started.catch(function () { v.muted = true; v.play(); });
  }, true);
})();
