/*
 * An EditText that turns off keyboard suggestions on every non-password field. It does this by
 * OR-ing the no-suggestion flag and the visible-password variation into the input type, both when
 * inflated with attributes and on each later setInputType call. Text, web and numeric password
 * variations are left unchanged.
 */
package com.telravio.directcontrol.utilities.ui

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class IdentityEditText : AppCompatEditText {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyNoSuggestionFlag()
    }

    private fun applyNoSuggestionFlag() {
        if (!isPasswordInputType(inputType)) {
            inputType = inputType or noSuggestionTypes
        }
    }

    private val noSuggestionTypes: Int
        get() = (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)

    /**
     * Masking to class plus variation bits lets extra flags through, so TYPE_CLASS_TEXT |
     * TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS still counts as a password.
     */
    fun isPasswordInputType(inputType: Int): Boolean {
        val variation = inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
        return (variation
                == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation
                == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                ||
                variation
                == InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    }

    fun isVisiblePasswordType(inputType: Int): Boolean {
        val variation = inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
        return variation == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    }

    /**
     * Overriding the setter means input types set in code also lose suggestions, while any
     * password type is passed through as given.
     */
    override fun setInputType(type: Int) {
        if (!isPasswordInputType(type)) {
            super.setInputType(type or noSuggestionTypes)
            isVisiblePasswordType(inputType)
        } else {
            super.setInputType(type)
        }
    }
}
