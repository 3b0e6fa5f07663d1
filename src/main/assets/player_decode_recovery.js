// When the page video cannot decode (MediaError 3 or 4) it asks the app to play the stream
// natively ("native_decode_request" with url, mime, position and duration); the app answers
// "native_decode_reply" {token, accepted}. window.__fenreRenPreferSoftware is set by the app.
(function () {
  if (window.__fenrerenDecode || !window.FenreRenDiagnostics) return;
  window.__fenrerenDecode = true;
  var token = Math.random().toString(36).slice(2, 12) || "d";
  function post(message) {
    message.document_generation = window.__fenreRenDocumentGeneration;
    window.FenreRenDiagnostics.postMessage(JSON.stringify(message));
  }
  window.FenreRenDiagnostics.onmessage = function (event) {
    var reply; try { reply = JSON.parse(event.data); } catch (e) { return; }
    if (reply.kind === "native_decode_reply" && reply.token === token && reply.accepted) {
      post({kind: "decode_recovery", name: "recovered"});
      var v = document.querySelector("video"); if (v) v.pause();
    }
  };
  document.addEventListener("error", function (event) {
    var v = event.target;
    if (!v || v.tagName !== "VIDEO" || !v.error || (v.error.code !== 3 && v.error.code !== 4)) return;
    var url = v.currentSrc || v.src;
    if (!/^https:/.test(url)) { post({kind: "decode_recovery", name: "exhausted"}); return; }
    post({kind: "decode_recovery", name: "started"});
    post({kind: "native_decode_request", token: token, reason: "verified_source", url: url,
      mime: /\.m3u8/.test(url) ? "application/vnd.apple.mpegurl" : "",
      position_ms: Math.round((v.currentTime || 0) * 1000),
      duration_ms: isFinite(v.duration) ? Math.round(v.duration * 1000) : 0, paused: v.paused});
  }, true);
})();
