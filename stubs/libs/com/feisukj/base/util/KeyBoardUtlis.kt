// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyBoardUtlis {

    /** Hides the soft keyboard shown for the view. */
    @JvmStatic
    fun autoDismissKeyBoard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
