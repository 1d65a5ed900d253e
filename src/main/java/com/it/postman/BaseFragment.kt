/*
 * BaseFragment gives subclass fragments shared helpers: fragment transactions on the host
 * activity's manager, single-instance OK and validation dialogs, runtime permission requests, and
 * picking, capturing and cropping images. The image flow runs through checkPermission first; if
 * that has to ask, onRequestPermissionsResult later reopens the camera or gallery once CAMERA is
 * granted. A camera capture is written to a new file whose path is stored in picturePath and
 * AppSession before launch. Results come back to the subclass under the BaseInterface request
 * codes. Most helpers dereference activity with !!, so they must run while the fragment is
 * attached.
 */
package com.it.postman

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.text.InputFilter
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.it.postman.dialog.DialogConfirm
import com.it.postman.dialog.DialogOK
import com.it.postman.dialog.DialogValidation
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class BaseFragment : androidx.fragment.app.Fragment() {

    internal var bundle: Bundle? = null
    internal var fragment: Fragment? = null
    internal var mgr: InputMethodManager? = null

    /**
     * Each field holds the dialog this fragment last showed, so the next call can dismiss it
     * before showing a new one.
     */
    var dialogOK: Dialog? = null
    var dialogValidation: Dialog? = null
    var dialogProgress: Dialog? = null

    /**
     * Filled lazily from the getInstance singletons by the image and document helpers that need
     * them.
     */
    internal var appSession: AppSession? = null
    internal var utilities: Utilities? =  null

    protected var cropPicturePath = ""
    /**
     * Path of the file the camera was told to write into; set just before launch, because a
     * capture with EXTRA_OUTPUT returns no path of its own.
     */
    var picturePath = ""

    /**
     * commitAllowingStateLoss does not throw after the activity has saved its state, but a commit
     * made then can be lost on restore. Without an activity this returns and does nothing.
     */
    fun replaceFragmentWithoutBack(containerViewId: Int, fragment: Fragment, fragmentTag: String) {
        try {
            if (activity == null) return
            activity!!.supportFragmentManager.beginTransaction()
                .replace(containerViewId, fragment, fragmentTag).commitAllowingStateLoss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } catch (er: Error) {
            er.printStackTrace()
        }

    }

    /**
     * backStackStateTag names the entry, so clearBackStack(tagName) can later pop back to and
     * including this transaction.
     */
    fun replaceFragmentWithBack(containerViewId: Int, fragment: Fragment, fragmentTag: String, backStackStateTag: String) {
        try {
            if (activity == null) return
            activity!!.supportFragmentManager.beginTransaction()
                .replace(containerViewId, fragment, fragmentTag).addToBackStack(backStackStateTag).commitAllowingStateLoss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } catch (er: Error) {
            er.printStackTrace()
        }

    }

    /**
     * Adds on top of whatever is in the container instead of replacing it, and names the back
     * stack entry with fragmentTag, so Back or clearBackStack(fragmentTag) removes it again.
     */
    fun addFragmentWithoutRemove(containerViewId: Int, fragment: Fragment, fragmentTag: String) {
        try {
            if (activity == null) return
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                TODO("VERSION.SDK_INT < LOLLIPOP")
            } else {
                // The added fragment slides in from the right edge over 150 ms.
                val slide = Slide(Gravity.RIGHT)
                slide.duration = 150
                fragment.enterTransition = slide
            }

            activity!!.supportFragmentManager.beginTransaction().add(containerViewId, fragment, fragmentTag).addToBackStack(fragmentTag)
                .commitAllowingStateLoss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } catch (er: Error) {
            er.printStackTrace()
        }
    }

    fun dialogOK(context: Context, title: String, message: String) {
        // Only one OK dialog from this fragment is on screen at a time; a showing one is closed
        // before the field is reassigned.
        if (dialogOK != null && dialogOK!!.isShowing()) {
            dialogOK!!.dismiss()
        }
        dialogOK = DialogOK(context, title, message)
        dialogOK!!.show()
    }

    fun dialogValidation(context: Context, title: String, subTitle: String, messages: ArrayList<String>) {
        if (dialogValidation != null && dialogValidation!!.isShowing()) {
            dialogValidation!!.dismiss()
        }
        dialogValidation = DialogValidation(context, title, subTitle, messages)
        dialogValidation!!.show()
    }

    /**
     * Collects every permission not yet granted and requests only those, in one call. Only
     * requestCode[0] is used, so the first code passed decides which branch
     * onRequestPermissionsResult takes. Returns true only when all were already granted; false
     * means a request is now pending and the caller should stop. An empty array returns true.
     */
    fun checkPermission(permission: Array<String>, requestCode: Array<Int> = arrayOf(101)): Boolean {
        var isGranted = true
        val listPermission = ArrayList<String>()
        permission.indices.forEach {
            if (ContextCompat.checkSelfPermission(
                    activity!!, permission[it]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                isGranted = false
                listPermission.add(permission[it])
            }
        }
        if (!isGranted) {
            // Requesting through the fragment routes the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(listPermission.toTypedArray(), requestCode[0])
        }

        return isGranted
    }

    /**
     * Observes with this fragment as owner, once: the fragment outlives views made again over it,
     * and a screen that observes when its view is created would add one more observer each time.
     */
    fun <T> observeOnce(liveData: LiveData<T>, observer: Observer<T>) {
        // hasObservers counts observers from any owner, so if something else already observes this
        // LiveData, this observer is never added.
        if (!liveData.hasObservers()) liveData.observe(this, observer)
    }

    /**
     * Offers to open this app's system settings page, where a permission refused for good can
     * still be granted by hand; No just closes the dialog.
     */
    fun askForRationale(msg: String = resources.getString(R.string.never_asked_message)) {

        DialogConfirm(activity!!, msg, object : DialogConfirm.OnDialogConfirmListener {
            override fun onYes() {
                val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", activity!!.packageName, null)
                startActivity(intent)
            }

            override fun onNo() {

            }
        }).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var isAlertShow = false
        // A return inside this inline forEach leaves the whole method, not just the current item.
        // An empty grantResults, which comes back when the request is cancelled, therefore stops
        // all handling.
        permissions.indices.forEach { i ->
            if (grantResults.isEmpty()) {
                return
            }
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again, so only then is the settings prompt shown. The second such
                // denial leaves the method, so permissions after it are not checked.
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    if (isAlertShow) return
                    askForRationale()
                    isAlertShow = true
                }
            } else if (permissions[i] == Manifest.permission.CAMERA) {
                // Code 1003 is what openGallery requests with. Example: openGallery asks, the user
                // grants CAMERA, openGallery runs again, and checkPermission now returns true if
                // the other two were granted too. Any other code reopens the camera instead.
                if (requestCode == 1003) openGallery() else openCamera()
            }
        }
    }

    fun dialogImageChooser(context: Context, header: String = this.getString(R.string.choose_photo)) {

        try {

            // When this has to ask, the chooser itself is not shown again after the grant;
            // onRequestPermissionsResult goes straight to the camera or gallery.
            if (!checkPermission(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ),
                    arrayOf(BaseInterface.READ_EXTERNAL_STORAGE, BaseInterface.WRITE_EXTERNAL_STORAGE, BaseInterface.CAMERA_PERMISSION)
                )
            )
                return


            val dialog = Dialog(context, R.style.MaterialDialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_image_chooser)
            val window = dialog.window
            dialog.setCanceledOnTouchOutside(true)
            dialog.setCancelable(true)
            // Full width, pinned to the bottom of the screen, with a transparent window so only
            // the layout's own drawing is visible.
            dialog.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialog.window!!.setGravity(Gravity.BOTTOM)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val tvHeader = dialog.findViewById<TextView>(R.id.tvHeader)
            val tvGallery = dialog.findViewById<TextView>(R.id.tvGallery)
            val tvCamera = dialog.findViewById<TextView>(R.id.tvCamera)
            // Lazily fetched here because the camera click below dereferences both with !!.
            if (appSession == null)
                appSession = AppSession.getInstance(context)

            if (utilities == null)
                utilities = Utilities.getInstance(context)
            tvHeader.text = header
            tvCamera.setOnClickListener {
                try {
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // Pattern is day, three-letter month, four-digit year, then hours, minutes and
                    // seconds; Locale.US keeps month names English whatever the device language.
                    // Two captures in the same second get the same name.
                    val imgName =
                        "IMG_" + SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date()) + ".jpg"
                    val imageFile = utilities!!.getNewFile("/Postman/Camera", imgName)
                    // The authority must match a FileProvider declared for this app, or
                    // getUriForFile throws and the catch below only prints it.
                    val cameraUri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", imageFile)
                    Log.d(javaClass.name, "cameraUri : " + imageFile.path + " ")
                    // The camera app does not own the content URI it must write to, so each
                    // activity able to handle the capture intent is granted read and write access
                    // first.
                    val resInfoList = activity!!.packageManager
                        .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo: ResolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        activity!!.grantUriPermission(packageName, cameraUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // The result handler has to take the image path from one of these two places,
                    // since the camera returns none with EXTRA_OUTPUT set.
                    appSession!!.setFilePath(imageFile.path)
                    picturePath = imageFile.path
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    cameraIntent.putExtra("return-data", true)
                    startActivityForResult(cameraIntent, BaseInterface.CAMERA)
                    dialog.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            // No permission check here; the check at the top of this method already covered it.
            tvGallery.setOnClickListener {
                val myIntent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                startActivityForResult(Intent.createChooser(myIntent, ""), BaseInterface.GALLERY)
                dialog.dismiss()
            }
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Open camera
     */
    fun openCamera() {
        try {
            // Same three permissions and codes as dialogImageChooser; if it has to ask,
            // onRequestPermissionsResult calls this again once CAMERA is granted under any code
            // other than 1003.
            if (!checkPermission(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ),
                    arrayOf(BaseInterface.READ_EXTERNAL_STORAGE, BaseInterface.WRITE_EXTERNAL_STORAGE, BaseInterface.CAMERA_PERMISSION)
                )
            )
                return

            if (utilities == null)
                utilities = Utilities.getInstance(activity!!)

            if (appSession == null)
                appSession = AppSession.getInstance(activity!!)

            // Same capture steps as the chooser's camera click, minus closing a dialog.
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val imgName =
                "IMG_" + SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date()) + ".jpg"
            val imageFile = utilities!!.getNewFile("/Postman/Camera", imgName)
            val cameraUri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", imageFile)
            Log.d(javaClass.name, "cameraUri : " + imageFile.path + " ")
            val resInfoList = activity!!.packageManager
                .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo: ResolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                activity!!.grantUriPermission(packageName, cameraUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            appSession!!.setFilePath(imageFile.path)
            picturePath = imageFile.path
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            cameraIntent.putExtra("return-data", true)
            startActivityForResult(cameraIntent, BaseInterface.CAMERA)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun openGallery() {
        try {
            // Asks for CAMERA as well, since onRequestPermissionsResult only resumes when CAMERA
            // is granted; the leading 1003 makes it resume into this method.
            if (!checkPermission(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ),
                    arrayOf(1003, 1002, 1007)
                )
            )
                return

            val myIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )

            startActivityForResult(Intent.createChooser(myIntent, ""), BaseInterface.GALLERY)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * To create a temporary file for storing image.
     *
     * @param context Context
     * @return Uri
     */
    private fun getTempUri(context: Context): Uri {
        // Returns a file scheme Uri for a new crop file; each call creates a new path.
        return Uri.fromFile(getTempFile(context))
    }

    /**
     * Besides returning the file, it records its path in AppSession, and the crop result must be
     * read from there. This makes every call a side effect.
     */
    private fun getTempFile(context: Context): File {

        if (utilities == null)
            utilities = Utilities.getInstance(context)

        if (appSession == null)
            appSession = AppSession.getInstance(context)

        val imageName = "CROP_" + SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date()) + ".jpg"
        val file = utilities!!.getNewFile("/Postman/Crop", imageName)
        appSession!!.setCropImagePath(file.path)
        return file
    }

    /**
     * Asks a crop activity for a 1:1 JPEG of picUri, written to a new CROP_ file; the result
     * returns under BaseInterface.CROP. When no activity handles this action,
     * ActivityNotFoundException ends in a toast, and so does any other failure.
     */
    protected fun performCrop(context: Context, picUri: Uri) {
        try {
            val cropIntent = Intent("com.android.camera.action.CROP")
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            cropIntent.setDataAndType(picUri, "image/*")
            cropIntent.putExtra("crop", "true")
            cropIntent.putExtra("aspectX", 1)
            cropIntent.putExtra("aspectY", 1)
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri(context))
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
            startActivityForResult(cropIntent, BaseInterface.CROP)


        } catch (anfe: ActivityNotFoundException) {
            anfe.printStackTrace()
            Toast.makeText(context, this.getString(R.string.crop_action_support), Toast.LENGTH_SHORT)
                .show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, this.getString(R.string.crop_action_support), Toast.LENGTH_SHORT)
                .show()
        }

    }

    fun clearBackStack(tagName: String) {
        try {

            val fm = activity!!.supportFragmentManager
            val backStackCount = fm.backStackEntryCount
            // Index 0 is the oldest entry, so with duplicate names the oldest match wins. It is
            // popped together with every entry above it. popBackStack is queued, not run at once.
            for (i in 0 until backStackCount) {
                val backStackEntry = fm.getBackStackEntryAt(i)
                if (backStackEntry.name == tagName) {
                    fm.popBackStack(backStackEntry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    break
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    fun clearBackStack() {
        try {
            val fm = activity!!.supportFragmentManager
            val backStackCount = fm.backStackEntryCount
            // Pops are queued, so the loop still sees the whole stack; popping entry 0 inclusive
            // already removes every entry.
            for (i in 0 until backStackCount) {
                val backStackEntry = fm.getBackStackEntryAt(i)
                fm.popBackStack(backStackEntry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    // Rejects any input that contains whitespace
    internal var filter: InputFilter = InputFilter { source, start, end, dest, dstart, dend ->
        for (i in start until end) {

            // Returning an empty string drops the entire inserted chunk if any character in it is
            // whitespace; returning null keeps the input as typed. Example: pasting "ab c" inserts
            // nothing, while typing "a" goes through.
            if (Character.isWhitespace(source[i])) {
                return@InputFilter ""
            }
        }
        null
    }

    /**
     * Needs AppSession's urls and docTypeChat to be loaded, since both are dereferenced with !!.
     */
    fun checkDocFormat(uri: String, context: Context): Boolean {

        if (appSession == null)
            appSession = AppSession.getInstance(context)

        var isDocFormat = false
        // Case-sensitive substring match against each configured content string; the first hit
        // ends the scan.
        for (i in 0 until appSession!!.urls!!.docTypeChat!!.size) {
            if (uri.contains(appSession!!.urls!!.docTypeChat!!.get(i).content!!, ignoreCase = false)) {
                isDocFormat = true
                break
            }
        }

        // The suffix is checked without a dot. Example: ".../report.pdf" is true even when the
        // configured list is empty, and so is a name ending in "mypdf".
        isDocFormat = uri.endsWith("pdf") || isDocFormat
        isDocFormat = uri.endsWith("zip") || isDocFormat
        return isDocFormat
    }

}
