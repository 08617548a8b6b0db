/*
 * Email field whose validation checks the text against the platform email pattern and shows an
 * error message when the check fails.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Patterns
import com.dalnolor.kidsafebrowser.R

class EmailInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : ValidationTextInputLayout(context, attrs) {
    override fun validate(): Boolean {
        // With no edit text attached, validation fails without setting any error.
        editText ?: return false
        var isValid = false
        val currentText = editText!!.text.toString()
        // Empty text shows the "required" error and a malformed address shows "invalid". Only a
        // matching address clears the error and returns true.
        if (TextUtils.isEmpty(currentText)) {
            error = context.getString(R.string.required)
        } else {
            if (!Patterns.EMAIL_ADDRESS.matcher(currentText).matches()) {
                error = context.getString(R.string.invalid)
            } else {
                isValid = true
                error = null
            }
        }
        return isValid
    }
}
