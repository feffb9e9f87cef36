/* Part of the game server stand-in: a sample H5 resource package, version 1. */
var game = { version: 1, start: function () { console.log("demo v1"); } };
