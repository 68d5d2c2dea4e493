/*
 * Draws the submit button's content from a shared sending flag: a small progress spinner while it
 * is true, otherwise the submit label.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SubmitButtonContent(sending: MutableState<Boolean>) {
    // Reading sending.value here makes this content recompose whenever the flag changes.
    if (sending.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text("Отправить заявку")
    }
}
