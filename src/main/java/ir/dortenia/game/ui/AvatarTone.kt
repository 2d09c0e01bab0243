package ir.dortenia.game.ui

/** Each avatar's color tone — feeds its circle background and uses a brand-palette hue. */
enum class AvatarTone { Grape, Sunshine, Mint, Sky, Rose, Coin }
