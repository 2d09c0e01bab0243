/*
 * Implements SoundController with every method body empty, so sound events, settings and lifecycle
 * calls can be sent in any order without effect.
 */
package ir.dortenia.game.sound

/** Sound controller that does nothing. */
class NoOpSoundController : SoundController {
    override fun onGameStart() {}
    override fun onSelect(chainLength: Int) {}
    override fun onMerge(chainLength: Int) {}
    override fun onMagnet() {}
    override fun onHammer() {}
    override fun onSwap() {}
    override fun setSoundEnabled(enabled: Boolean) {}
    override fun setMusicEnabled(enabled: Boolean) {}
    override fun setMusicTrack(track: MusicTrack) {}
    override fun onAppBackground() {}
    override fun onAppForeground() {}
    /**
     * No resources are held, so release frees nothing.
     */
    override fun release() {}
}
