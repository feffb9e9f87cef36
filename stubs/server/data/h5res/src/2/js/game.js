/* Part of the game server stand-in: a sample H5 resource package, version 2. */
var game = { version: 2, start: function () { console.log("demo v2: no style sheet"); } };
