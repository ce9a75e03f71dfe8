/*
 * An autocomplete field that offers suggestions for any input length and cleans up text before it
 * is displayed. Both setText overloads pass text through filterDisplayText. As a result, a
 * selected suggestion whose string form is an object dump or a fixed label leaves the field empty.
 * A back-key release while the popup is open notifies citySearchBoxListener before normal key
 * handling runs.
 */
package net.wellavik.launcher.presentation.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import net.wellavik.launcher.R
import net.wellavik.launcher.presentation.screens.providers.CitySearchBoxListener

class InstantAutoComplete @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.autoCompleteTextViewStyle
) : AppCompatAutoCompleteTextView(context, attrs, defStyleAttr) {

    /**
     * This is called only on back-key release while the suggestion popup is open. When it is null,
     * the back press just goes to default handling.
     */
    var citySearchBoxListener: CitySearchBoxListener? = null

    /**
     * Returning true lets filtering and the dropdown run at any length, including empty text,
     * instead of waiting for the usual character threshold.
     */
    override fun enoughToFilter(): Boolean = true

    // Blanks out object representations and placeholder labels so they never show as input text
    private fun filterDisplayText(text: CharSequence?) = text?.run {
        // The checks run in sequence, and any match replaces the result with an empty string.
        // Otherwise the original text comes back as a String. A null input stays null because of
        // the safe call.
        var resultText: String? = this.toString()
        if (this.toString().startsWith("ProvidersCity(")) {
            resultText = ""
        }
        if (this.toString().startsWith("ProvidersSuggest(")) {
            resultText = ""
        }
        // These are compared against resource strings read at call time. For example, text equal
        // to the remove_filters label is shown as an empty field.
        if (context.getString(R.string.remove_filters) == this.toString()) {
            resultText = ""
        }
        if (context.getString(R.string.near_to_me) == this.toString()) {
            resultText = ""
        }
        resultText
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // The event is still passed to super afterwards, so notifying the listener does not
            // consume the back press.
            if (isPopupShowing) citySearchBoxListener?.onBackPressed()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * Both overloads are overridden, so text set through either path is cleaned the same way.
     */
    override fun setText(text: CharSequence?, filter: Boolean) {
        super.setText(filterDisplayText(text), filter)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(filterDisplayText(text), type)
    }
}
