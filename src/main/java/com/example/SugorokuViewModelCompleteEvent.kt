package com.example

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Positive steps move forward; anything else moves backward by the negated amount.
fun SugorokuViewModel.completeEvent(steps: Int) {
    // The move runs in a coroutine, so it finishes after this function returns.
    viewModelScope.launch {
        if (steps > 0) {
            movePlayerSteps(steps)
        } else {
            // Zero steps lands here as a backward move of 0, and -3 moves back 3.
            movePlayerStepsBackward(-steps)
        }
    }
}
