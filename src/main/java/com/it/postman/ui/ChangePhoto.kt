/*
 * Lets the signed-in user replace either their profile photo or, when the "from" argument is
 * non-empty, an ID proof photo plus a BVN number. A picked or captured image goes through a crop,
 * is compressed, and is sent as a "multi-part-upload-file" request. The file name in that response
 * is kept in imageName and previewed with Glide. Save then sends an "edit-profile" request
 * carrying the token and that name. Both requests run through the same view model and one
 * observer, which tells them apart by requestType. A progress dialog is shown before each
 * fetchData and dismissed after each result.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.ImageCompression
import com.it.postman.util.Utilities

import kotlinx.android.synthetic.main.change_profile_photo.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implementing UpdateDataView is what routes the view model's results back through initUpdateData,
 * checkPreUpdateData and onPostUpdateData.
 */
class ChangePhoto : BaseFragment(), View.OnClickListener, UpdateDataView {

    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * The same map is reused for the upload and for the save, so it is cleared before each fill;
     * otherwise "type" and "profile_image" would ride along with "edit-profile".
     */
    override val upValues: HashMap<String, String> = HashMap()

    /**
     * Holds the path returned by the compressor, which is sent as "profile_image".
     */
    private var imagePath: String = ""
    /**
     * Holds the server-side file name: seeded from the session user, replaced by each successful
     * upload, and sent on save. If it is empty, isValid fails.
     */
    private var imageName: String = ""
    /**
     * Only emptiness is ever tested, so any non-empty value switches every branch in this class to
     * ID-proof mode.
     */
    private var from: String = ""
    /**
     * Read from the BVN field only when Save is tapped, and copied into the session user only
     * after the save succeeds.
     */
    private var bvnNumber: String = ""

    /**
     * Any failure here, including a null activity or a "from" key holding null, lands in the
     * catch. Initialisation then stops early and later "!!" uses can throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            bundle?.let {
                if (bundle!!.containsKey("from"))
                    from = bundle!!.getString("from")!!
            }
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            // The observer is attached here, once per fragment instance, so it is already
            // listening before any request can be made from the view.
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            initUpdateData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.change_profile_photo, container, false)
    }

    /**
     * Sets up the header first, then the views; a failure in either is only printed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the shared header and locks the drawer closed. It runs again after every successful
     * activity result, because control returns here from the camera, gallery or crop screens.
     */
    private fun initHeader() {
        if (activity == null)
            return
        (activity as MainActivity).setHeaderVisibility(View.GONE)
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        (activity as MainActivity).setHeaderTitle(resources.getString(R.string.edit_profile))
    }

    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)
            ivBack.setOnClickListener(this)
            cvGallery.setOnClickListener(this)
            cvCamera.setOnClickListener(this)
            tvSave.setOnClickListener(this)
            // ID mode shows the square ID image and the BVN field, prefilled from the session
            // user. Profile mode shows the circular avatar and hides the BVN field.
            if (from.isNotEmpty()) {
                ivImage.visibility = View.GONE
                ivImageID.visibility = View.VISIBLE
                llBVNNumber.visibility = View.VISIBLE
                etBVNNoNigeria.setText(appSession!!.user!!.bvnNumber)
                tvUploadPhotoConst.text = resources.getString(R.string.upload_id_proof)
                Glide.with(this).load(appSession!!.urls!!.idImage + appSession!!.user!!.verifyId).error(R.drawable.default_square).override(ivImageID.measuredWidth, ivImageID.measuredHeight).placeholder(R.drawable.default_square).into(ivImageID)
                tvTitleHeader.text = resources.getString(R.string.upload_id_proof)
                tvDetail.text = resources.getString(R.string.add_a_id_photo_so_that_your_courier)
                tvLine1.text = resources.getString(R.string.just_make_sure_your_id_photo_shows_your_details_clearly_its_just_you)
                tvLine2.text = resources.getString(R.string.make_sure_only_id_in_the_photo)
                // Seeding imageName with the current value lets Save pass validation without a new
                // upload, for example when only the BVN is changed.
                imageName = appSession!!.user!!.verifyId
            } else {
                tvTitleHeader.text = resources.getString(R.string.change_profile_photo)
                imageName = appSession!!.user!!.image
                ivImageID.visibility = View.GONE
                ivImage.visibility = View.VISIBLE
                llBVNNumber.visibility = View.GONE
                Glide.with(this).load(appSession!!.urls!!.userImage + appSession!!.user!!.image).error(R.drawable.default_circle).override(ivImage.measuredWidth, ivImage.measuredHeight).placeholder(R.drawable.default_circle).into(ivImage)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        try {
            when (v) {
                cvGallery -> {
                    openGallery()
                }
                cvCamera -> {
                    openCamera()
                }
                ivBack -> {
                    activity!!.onBackPressed()
                }
                // Save validates, builds the edit-profile payload, shows progress and fires the
                // request; the outcome arrives in the observer set up in initUpdateData.
                tvSave -> {
                    bvnNumber = etBVNNoNigeria.text.toString()
                    if (!isValid()) {
                        v.setOnClickListener(this)
                        return
                    }

                    upValues.clear()
                    upValues["token"] = appSession!!.user!!.token
                    // ID mode sends "verify_id" and "BVN_number"; profile mode sends only "image".
                    // Both send "token".
                    if (from.isNotEmpty()) {
                        upValues["verify_id"] = imageName
                        upValues["BVN_number"] = bvnNumber
                    } else {
                        upValues["image"] = imageName
                    }

                    checkPreUpdateData("edit-profile")
                    updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "edit-profile")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One observer handles both request types. Each result, success or failure, ends in
     * onPostUpdateData, which closes the progress dialog.
     */
    override fun initUpdateData() {
        try {
            val updateDataObserver = Observer<LiveDataResult> { result ->
                if (result.isSuccess) {
                    when (result.requestType) {
                        "edit-profile" -> {
                            // The fetched user is changed and then assigned back through the
                            // session setter, so the stored user reflects the new image or ID and
                            // BVN before navigation data is refreshed.
                            val user = appSession!!.user
                            if (from.isNotEmpty()) {
                                user!!.verifyId = imageName
                                user.bvnNumber = bvnNumber
                            } else {
                                user!!.image = imageName
                            }
                            appSession!!.user = user
                            (activity as MainActivity).resetNavigationData()
                            (activity as MainActivity).showSnackBar(result.message)
                            activity!!.onBackPressed()
                        }
                        "multi-part-upload-file" -> {
                            // A successful upload only changes the local imageName and preview;
                            // the session user keeps the old name until Save succeeds.
                            imageName = result.result.fileName
                            if (from.isNotEmpty()) {
                                Glide.with(this).load(appSession!!.urls!!.idImage + imageName).error(R.drawable.default_square).override(ivImageID.measuredWidth, ivImageID.measuredHeight).placeholder(R.drawable.default_square).into(ivImageID)
                            } else {
                                Glide.with(this).load(appSession!!.urls!!.userImage + imageName).error(R.drawable.default_circle).override(ivImage.measuredWidth, ivImage.measuredHeight).placeholder(R.drawable.default_circle).into(ivImage)
                            }
                        }
                    }
                } else {
                    // For -1 and 400 the server's own message is shown; the other known codes map
                    // to fixed strings. Any other error type shows nothing, but the dialog is
                    // still dismissed below.
                    when (result.errorType) {
                        -1 -> dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        400 -> dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        BaseInterface.SERVER_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        BaseInterface.BASE_URL_MISSING -> {
                            // Refresh the base URLs before reporting the server error
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                    }
                }
                onPostUpdateData(result.requestType)
            }
            updateDataViewModel!!.successData.observe(this, updateDataObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any dialog still showing is dismissed before a new one is created, so two progress dialogs
     * are never stacked.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /**
     * The target fragment is told RESULT_OK with an empty Intent whenever this fragment is
     * destroyed, whether or not anything was saved; a request code of 0 skips the call.
     */
    override fun onDestroy() {
        if (targetFragment != null && targetRequestCode != 0)
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // Requests GALLERY (gallery pick) and CAMERA (camera capture) both end in a crop, and
            // CROP handles the crop result. Any result other than RESULT_OK is dropped here before
            // the request code is looked at.
            if (activity == null || resultCode != Activity.RESULT_OK) return
            initHeader()

            when (requestCode) {
                BaseInterface.CROP -> {
                    try {
                        // Fall back through the known image paths until one points to an existing file
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile) cropPicturePath = appSession!!.cropImagePath
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile) cropPicturePath = picturePath
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile) cropPicturePath = appSession!!.filePath

                        // The chain tries cropPicturePath, then the session's crop path, then
                        // picturePath, then the session's filePath. A URI path such as
                        // /external/images/media/42, left by the gallery branch, fails isFile
                        // unless a real file sits there, so it falls through.
                        if (!TextUtils.isEmpty(cropPicturePath) && File(cropPicturePath).isFile) {
                            // The name is built from the pattern day, three-letter month, year,
                            // underscore, hours, minutes and seconds; Locale.US keeps the month
                            // letters in English on any device. Two crops within the same second
                            // would get the same name.
                            val timeStamp = SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date())
                            val fileName = "COMPRESS_$timeStamp.jpg"
                            val copyFile = utilities!!.getNewFile("/Postman/Compress", fileName)
                            FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", copyFile)
                            val outputPath = copyFile.path

                            // The compressor reads the cropped file and writes to outputPath. Its
                            // return value, not outputPath itself, becomes the uploaded path.
                            imagePath = ImageCompression().compressImage(cropPicturePath, outputPath)

                            upValues.clear()
                            if (from.isNotEmpty()) {
                                // "type" tells the upload whether the image is an ID proof
                                // ("verify_id") or a profile picture ("user").
                                upValues["type"] = "verify_id"
                            } else {
                                upValues["type"] = "user"
                            }
                            upValues["profile_image"] = imagePath

                            checkPreUpdateData("multi-part-upload-file")
                            // The response is handled by the "multi-part-upload-file" branch of
                            // the observer, which stores the returned file name.
                            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "multi-part-upload-file")
                        } else {
                            Toast.makeText(activity!!, resources.getString(R.string.crop_action_error), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(activity!!, resources.getString(R.string.crop_action_error), Toast.LENGTH_LONG).show()
                    }
                }

                BaseInterface.GALLERY -> {
                    // A missing Intent is ignored without any message; an Intent with no data URI
                    // is also ignored.
                    if (data == null) return
                    if (data.data != null) {
                        try {
                            var uri: Uri? = data.data
                            if (uri != null) {
                                // The absolute path is preferred and the raw URI path is the
                                // fallback. It is saved in the session's filePath so the CROP
                                // branch can use it as its last fallback.
                                picturePath = utilities!!.getAbsolutePath(uri)
                                if (TextUtils.isEmpty(picturePath)) picturePath = uri.path!!
                                appSession!!.filePath = picturePath
                                // Look up the media store content URI of the picked file
                                val cursor = activity!!.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.ImageColumns._ID), MediaStore.Images.ImageColumns.DATA + "=? ", arrayOf(picturePath), null)
                                if (cursor != null && cursor.moveToFirst()) {
                                    val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                                    uri = Uri.parse("content://media/external/images/media/$id")
                                    // A matching row replaces the URI with a media store content
                                    // URI built from the id and records that URI's path for the
                                    // crop step.
                                    cropPicturePath = uri!!.path!!
                                }
                                cursor!!.close()

                                // The crop receives the media store URI if a row matched,
                                // otherwise the URI the gallery returned.
                                performCrop(activity!!, uri)
                            } else {
                                Toast.makeText(activity!!, resources.getString(R.string.gallery_pick_error), Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(activity!!, resources.getString(R.string.gallery_pick_error), Toast.LENGTH_LONG).show()
                        }
                    }
                }

                BaseInterface.CAMERA -> {
                    try {
                        // picturePath must already name the captured file when the camera result
                        // arrives; if it is empty, the camera error toast is shown instead.
                        if (!TextUtils.isEmpty(picturePath)) {
                            val file = File(picturePath)
                            val uri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", file)
                            // Only the URI path is recorded here, so the CROP branch checks it and
                            // usually falls back to picturePath or the session paths.
                            cropPicturePath = uri.path!!
                            performCrop(activity!!, uri)
                        } else {
                            Toast.makeText(activity!!, resources.getString(R.string.camera_capture_error), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(activity!!, resources.getString(R.string.camera_capture_error), Toast.LENGTH_LONG).show()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Collects every missing field before returning, so one dialog lists them all. In ID mode with
     * no image and an empty BVN, both entries are listed and false is returned.
     */
    private fun isValid(): Boolean {
        val missingFields = ArrayList<String>()
        var valid = true
        if (TextUtils.isEmpty(imageName)) {
            if (from.isNotEmpty()) {
                valid = false
                missingFields.add(resources.getString(R.string.verify_image))
            } else {
                valid = false
                missingFields.add(resources.getString(R.string.image))
            }
        }
        if (from.isNotEmpty() && TextUtils.isEmpty(bvnNumber)) {
            valid = false
            missingFields.add(resources.getString(R.string.bvn_number))
        }
        if (!valid)
            dialogValidation(activity!!, resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), missingFields)

        return valid
    }

    private fun setData() {

    }
}
