// The page's side of the bridge: messages to the app go through CobaltBridge.send, and the app
// answers through cobalt.receive.
var cobalt = {
  callbacks: {},
  handlers: {},
  nextCallback: 0,
  send: function (message) {
    CobaltBridge.send(JSON.stringify(message));
  },
  sendEvent: function (event, data, callback) {
    var id = null;
    if (callback) {
      id = 'callback' + (cobalt.nextCallback++);
      cobalt.callbacks[id] = callback;
    }
    cobalt.send({type: 'event', event: event, data: data || {}, callback: id});
  },
  on: function (event, handler) {
    cobalt.handlers[event] = handler;
  },
  receive: function (message) {
    if (message.type === 'callback' && cobalt.callbacks[message.callback]) {
      var callback = cobalt.callbacks[message.callback];
      delete cobalt.callbacks[message.callback];
      callback(message.data);
    } else if (message.type === 'event' && cobalt.handlers[message.event]) {
      cobalt.handlers[message.event](message.data, message.callback);
    }
  }
};
