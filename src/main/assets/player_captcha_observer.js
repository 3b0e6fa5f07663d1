// Tells the app when a challenge frame shows in the player origin ("captcha_visible").
(function () {
  if (window.__fenrerenCaptcha || !window.FenreRenDiagnostics) return;
  window.__fenrerenCaptcha = true;
  var sent = false;
  new MutationObserver(function () {
    if (sent) return;
    if (document.querySelector("iframe[src*='challenges.cloudflare.com'], .cf-turnstile, #challenge-form")) {
      sent = true;
      window.FenreRenDiagnostics.postMessage(JSON.stringify({kind: "captcha_visible",
        document_generation: window.__fenreRenDocumentGeneration}));
    }
  }).observe(document, {childList: true, subtree: true});
})();
