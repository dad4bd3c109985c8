/*
 * Lists the five states a bubble can take, from Idle through Error.
 */
package app.cadence.overlay

enum class BubbleState { Idle, Recording, Processing, Success, Error }
