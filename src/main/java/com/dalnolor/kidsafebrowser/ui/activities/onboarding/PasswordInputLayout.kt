/*
 * Validates a password field, showing an error on the layout when the text is empty or shorter
 * than six characters.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet

import com.dalnolor.kidsafebrowser.R

class PasswordInputLayout(context: Context,attributeSet: AttributeSet?) :                 ValidationTextInputLayout(context,attributeSet) {
    override fun validate(): Boolean {
        // A missing edit text counts as invalid; "abc12" (5 characters) gets the invalid message,
        // while "abc123" passes and clears the error.
        return editText?.let { editText ->
            val text = editText.text.toString()
            when {
                TextUtils.isEmpty(text) -> {
                    error = context.getString(R.string.required)
                    false
                }

                text.length < 6 -> {
                    error = context.getString(R.string.invalid)
                    false
                }

                else -> {
                    error = null
                    true
                }
            }


        } ?: kotlin.run { return false }
    }

}
