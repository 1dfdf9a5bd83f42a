// Stand-in for the H5 engine script: the EngineJSBridge functions the SDK calls (javascript:EngineJSBridge.*),
// each writes one line into the page's log.
var EngineJSBridge = (function () {
  function log(text) {
    var el = document.getElementById('log');
    if (el) { el.textContent += '\n' + text; }
    if (window.AVG_BRIDGE) { window.AVG_BRIDGE.avgLog(text); }
  }
  return {
    avgGamePlayerStartGame: function () { log('start game'); },
    avgMemoryWarning: function () { log('memory warning'); },
    avgGameChargeFinished: function (ok) { log('charge finished: ' + ok); },
    avgShareFinished: function (result) { log('share finished: ' + result); },
    avgADFinished: function (result) { log('ad finished: ' + result); },
    avgUpdateLoginStatus: function (loggedIn) { log('login status: ' + loggedIn); },
    updateTokenCallback: function (token, ok) { log('token updated: ' + ok); }
  };
})();
