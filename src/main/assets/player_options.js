// Track options of the page's video for the app's dialog, over the "FenreRenOptions" channel.
// The page announces itself with {kind:"ready", token}; the app sends {token, action, mode, id?}
// ("open" asks for the list, "choose" picks an id, "close" ends); the page answers with
// {kind:"state", token, mode, open, items:[{id:"c<n>", label, selected, off?}], languages:[]}.
(function () {
  if (window.__fenrerenOptions || !window.FenreRenOptions) return;
  var token = Math.random().toString(36).slice(2, 14) || "t";
  var open = false;
  window.__fenrerenOptions = true;
  function video() { return document.querySelector("video"); }
  function items(mode) {
    var v = video(), out = [], i;
    if (!v) return out;
    if (mode === "subtitles") {
      var tracks = v.textTracks || [], any = false;
      for (i = 0; i < tracks.length; i++) {
        var on = tracks[i].mode === "showing"; any = any || on;
        out.push({id: "c" + (i + 1), label: tracks[i].label || tracks[i].language || "Track " + (i + 1), selected: on});
      }
      out.unshift({id: "c0", off: true, label: "", selected: !any});
    } else if (mode === "audio") {
      var audio = v.audioTracks || [];
      for (i = 0; i < audio.length; i++) out.push({id: "c" + (i + 1), label: audio[i].label || audio[i].language || "Audio " + (i + 1), selected: !!audio[i].enabled});
    } else {
      out.push({id: "c0", label: (v.videoHeight ? v.videoHeight + "p" : "Auto"), selected: true});
    }
    return out;
  }
  function send(mode) {
    var list = items(mode);
    window.FenreRenOptions.postMessage(JSON.stringify({kind: "state", token: token, mode: mode, open: open,
      items: list, languages: [], alternateLanguages: list.length}));
  }
  function select(mode, id) {
    var v = video(), i;
    if (!v || !id) return;
    if (mode === "subtitles") for (i = 0; i < v.textTracks.length; i++) v.textTracks[i].mode = id === "c" + (i + 1) ? "showing" : "disabled";
    if (mode === "audio" && v.audioTracks) for (i = 0; i < v.audioTracks.length; i++) v.audioTracks[i].enabled = id === "c" + (i + 1);
  }
  window.FenreRenOptions.onmessage = function (event) {
    var command; try { command = JSON.parse(event.data); } catch (e) { return; }
    if (command.token !== token) return;
    if (command.action === "open") open = true;
    if (command.action === "close") open = false;
    if (command.action === "choose") select(command.mode, command.id);
    send(command.mode);
  };
  window.FenreRenOptions.postMessage(JSON.stringify({kind: "ready", token: token}));
  document.addEventListener("loadedmetadata", function () { send("audio"); }, true);
})();
