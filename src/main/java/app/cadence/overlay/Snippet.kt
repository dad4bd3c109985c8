/*
 * Immutable value pairing a cue with its expansion text.
 */
package app.cadence.overlay

data class Snippet(val cue: String, val expansion: String)
