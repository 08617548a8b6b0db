/*
 * A base input layout whose subclasses supply validate(). validateAndWatch runs it once and, on
 * failure, attaches a text watcher that re-runs validate on each edit, so the error clears as soon
 * as the input becomes valid. The watcher is kept in a field so repeated calls don't stack
 * listeners, and detaching from the window removes it.
 */
package com.dalnolor.kidsafebrowser.ui.activities.onboarding

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet

import com.google.android.material.textfield.TextInputLayout

abstract class ValidationTextInputLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet?=null) : TextInputLayout(context,attributeSet) {
    var watcher: TextWatcher ?= null

    fun validateAndWatch():Boolean{

        return if (validate()){
            error =null
            true
        } else {
            // Only one watcher is ever added; it stays attached after the input becomes valid,
            // until the view is detached.
            if (watcher == null){
                val watcher = object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        if (validate()){
                            error =null
                        }
                    }

                    override fun afterTextChanged(s: Editable?) {

                    }

                }
                this.watcher = watcher
                editText?.addTextChangedListener(watcher)
            }
            false
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        watcher?.let {editText?.removeTextChangedListener(it) }
        watcher = null
    }
    abstract fun validate(): Boolean
}
