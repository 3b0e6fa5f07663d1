// Reports the page video's events to "FenreRenNetwork" as {kind, document_generation, …}; the
// app checks the kind against its list and adds the frame host.
(function () {
  if (window.__fenrerenDiagnostics || !window.FenreRenNetwork) return;
  window.__fenrerenDiagnostics = true;
  function post(kind, extra) {
    var message = {kind: kind, document_generation: window.__fenreRenDocumentGeneration};
    for (var key in extra || {}) message[key] = extra[key];
    window.FenreRenNetwork.postMessage(JSON.stringify(message));
  }
  ["playing", "pause", "waiting", "stalled", "ended"].forEach(function (name) {
    document.addEventListener(name, function () { post("media_" + name); }, true);
  });
  document.addEventListener("error", function (event) {
    var target = event.target;
    if (target && target.tagName === "VIDEO") post("media_error", {code: target.error ? target.error.code : 0});
    else if (target && target.src) post("resource_error", {host: new URL(target.src, location.href).hostname, stage: "resource"});
  }, true);
  window.addEventListener("error", function () { post("js_error"); });
})();
