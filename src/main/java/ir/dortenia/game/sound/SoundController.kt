package ir.dortenia.game.sound

/** Receives in-game events and settings changes to play sounds and music. */
interface SoundController {
    fun onGameStart()
    /** @param chainLength how many dots connected on this selection/move. */
    fun onSelect(chainLength: Int)
    /** @param chainLength the size of the chain that just popped. */
    fun onMerge(chainLength: Int)
    /**
     * Power-up events take no arguments, unlike the chain-length events above.
     */
    fun onMagnet()
    fun onHammer()
    fun onSwap()

    /**
     * Sound effects and background music are switched on and off independently.
     */
    fun setSoundEnabled(enabled: Boolean)
    fun setMusicEnabled(enabled: Boolean)
    /**
     * Picks which background track plays, Home or Game.
     */
    fun setMusicTrack(track: MusicTrack)

    /** Pause background music when the app backgrounds. */
    fun onAppBackground()
    /** Resume background music when the app returns to the foreground. */
    fun onAppForeground()

    /** Free any audio resources. */
    fun release()
}
