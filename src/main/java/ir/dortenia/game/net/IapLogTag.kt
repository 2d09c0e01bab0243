/*
 * Holds a log tag string that is visible only within this file.
 */
package ir.dortenia.game.net

private const val TAG = "DorteniaIap"
