package com.it.postman.util

/** A fragment that handles Back itself while MainActivity holds it as its listener. */
interface OnBackPressedListener {
    /**
     * Runs when Back is pressed while this fragment is the held listener.
     */
    fun onBackPressed()
}
