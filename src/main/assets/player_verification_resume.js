// Reports the player's verification frame (/embed/player/…) so the app can load it itself
// ("verification_frame"), and a player config fetched without its token ("verification_resume").
(function () {
  if (window.__fenrerenVerification || !window.FenreRenDiagnostics) return;
  window.__fenrerenVerification = true;
  function post(message) {
    message.document_generation = window.__fenreRenDocumentGeneration;
    window.FenreRenDiagnostics.postMessage(JSON.stringify(message));
  }
  new MutationObserver(function () {
    var frame = document.querySelector("iframe[src*='/embed/player/']");
    if (frame && !frame.__fenrerenSeen) {
      frame.__fenrerenSeen = true;
      post({kind: "verification_frame", url: new URL(frame.src, location.href).href});
    }
  }).observe(document, {childList: true, subtree: true});
  var open = XMLHttpRequest.prototype.open;
  XMLHttpRequest.prototype.open = function (method, url) {
    if (/config/.test(url) && !/token=/.test(url)) post({kind: "verification_resume", name: "gated_config_without_token"});
    return open.apply(this, arguments);
  };
})();
