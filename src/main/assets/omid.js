/*
 * Stand-in for the Open Measurement SDK service script (omid.js), which is not available to this
 * project. The SDK hands it to native OMID sessions and serves it to the player's frames; it keeps the
 * session messages it is given and measures nothing.
 */
(function (global) {
  "use strict";
  if (global.omidServiceStandIn) return;
  var events = [];
  global.omidServiceStandIn = {
    version: "1.5.0-velocity",
    events: events,
    record: function (name, data) { events.push({ name: String(name), data: data === undefined ? null : data, at: Date.now() }); }
  };
})(typeof window !== "undefined" ? window : this);
