package com.qualadex.android.model

/**
 * A flashcard. Its [flashcardState] says whether it was answered correctly, and is null or holds a
 * null [FlashcardState.correct] while it is not answered.
 */
class FlashcardAsset(val flashcardState: FlashcardState? = null) : Asset("flashcard") {

    class FlashcardState(val correct: Boolean? = null)

}
