/* Stand-in for the native engine and game logic (libgamelogic.so), which are not rebuilt here. */
