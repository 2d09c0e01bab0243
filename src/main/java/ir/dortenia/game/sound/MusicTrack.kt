package ir.dortenia.game.sound

/** Background music tracks. */
enum class MusicTrack {
    /**
     * Home and Game are the only tracks, chosen through setMusicTrack.
     */
    Home,
    Game,
}
