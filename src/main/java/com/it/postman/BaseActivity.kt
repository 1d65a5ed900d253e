/*
 * Base activity with shared helpers for screens: one reusable OK dialog, and wrappers around
 * fragment transactions. The wrappers differ in whether they replace or add and in whether they
 * push onto the back stack. Each wrapper commits with state loss allowed, then catches and only
 * prints any Exception or Error, so callers get no failure signal. The bundle, fragment and
 * utilities fields are left for subclasses to fill.
 */
package com.it.postman

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.it.postman.dialog.DialogOK
import com.it.postman.util.Utilities

open class BaseActivity : AppCompatActivity() {
    internal var bundle: Bundle? = null
    private var dialogOK: Dialog? = null
    internal var fragment: Fragment? = null
    internal var utilities: Utilities? = null

    fun log(tag: String, str: String) {
        Log.i(tag, str)
    }

    /**
     * Dismisses a dialog still showing from an earlier call before creating the new one, so this
     * activity shows at most one OK dialog at a time.
     */
    fun dialogOK(context: Context, title: String, message: String) {
        if (dialogOK != null) {
            if (dialogOK!!.isShowing) {
                dialogOK!!.dismiss()
            }
        }

        dialogOK = DialogOK(context, title, message)
        dialogOK!!.show()
    }

    fun replaceFragment(containerViewId: Int, fragment: Fragment, fragmentTag: String) {
        try {
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // at the cost that the change can be lost if the activity is recreated.
            supportFragmentManager
                    .beginTransaction()
                    .replace(containerViewId, fragment, fragmentTag).commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (er: Error) {
            er.printStackTrace()
        }
    }

    /**
     * add keeps the fragment already in the container underneath, and the back-stack entry named
     * by the tag lets Back remove only the added one.
     */
    fun addFragmentWithoutRemove(containerViewId: Int, fragment: Fragment, fragmentTag: String) {
        try {
            supportFragmentManager
                    .beginTransaction()
                    .add(containerViewId, fragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (er: Error) {
            er.printStackTrace()
        }
    }

    fun replaceFragmentWithoutBack(containerViewId: Int, fragment: Fragment, fragmentTag: String) {
        try {
            supportFragmentManager
                    .beginTransaction()
                    .replace(containerViewId, fragment, fragmentTag).commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (er: Error) {
            er.printStackTrace()
        }
    }

    /**
     * Back pops this entry and brings back the fragment that was replaced.
     */
    fun replaceFragmentWithBack(containerViewId: Int, fragment: Fragment, fragmentTag: String, backStackStateTag: String) {
        try {
            supportFragmentManager
                    .beginTransaction()
                    .replace(containerViewId, fragment, fragmentTag)
                    .addToBackStack(backStackStateTag)
                    .commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (er: Error) {
            er.printStackTrace()
        }

    }
}
