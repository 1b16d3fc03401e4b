// native-lib: MainActivity loads this library, but the app declares no native method, so it holds no code.
