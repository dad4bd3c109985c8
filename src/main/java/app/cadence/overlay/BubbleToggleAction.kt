package app.cadence.overlay

/** Toggles the bubble between recording and idle. */
internal class BubbleToggleAction(private val view: BubbleView) : () -> Unit {
    override fun invoke() {
        view.state = if (view.state == BubbleState.Recording) BubbleState.Idle else BubbleState.Recording
    }
}
