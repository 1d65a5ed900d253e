/*
 * Collects the first page of a shipment request: package images, weight, dimensions, item name,
 * description, value, currency and insurance choice. Entered values live in a TempRequestDTO kept
 * in AppSession, so they are reloaded into the form when isUpdate is set and carry on into the
 * next screen. Images come back through onActivityResult from gallery or camera, are cropped,
 * compressed and uploaded through UpdateDataViewModel, and the returned file names fill five
 * adapter slots in order. Pressing the button reads every field, validates it, writes the values
 * into the shared DTO and opens SendShipmentSecond with this fragment as its target.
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
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.AddImageAdapter
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.CountrySearch
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.CountryDTO
import com.it.postman.dto.TempRequestDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.roundview.RoundEditText
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.ImageCompression
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the UpdateDataView for upload responses and as the click listener for the continue
 * card; the image slots report taps through onClickCallbackImage instead.
 */
class SendShipmentFirst : BaseFragment(), View.OnClickListener, UpdateDataView {

    /**
     * Set in onCreate before initUpdateData runs, because that method observes its successData.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Reused for every upload and cleared before each request, so only the current image's
     * parameters are sent.
     */
    override val upValues = HashMap<String, String>()

    /**
     * Replaced in onCreate by the session's instance when one exists, so edits made here and in
     * later screens land on the same object.
     */
    private var tempRequestDTO = TempRequestDTO()

    private var imageAdapter: AddImageAdapter? = null
    /**
     * Five fixed slots shown by the adapter; their image strings are overwritten in place and the
     * list itself is not resized.
     */
    private var imageList = ArrayList<UtilityDTO>()
    /**
     * Uploaded file names in upload order. resetImageList copies entry i into slot i, so names
     * fill the leading slots no matter which empty slot was tapped.
     */
    private var tempImageList = ArrayList<String>()
    /**
     * Image held by the last tapped slot; an empty value means an empty slot was tapped, so the
     * next upload result is appended instead of replacing an entry.
     */
    private var tempImage = ""
    private var packageType = ""
    private var weight = ""
    private var length = ""
    private var width = ""
    private var height = ""
    private var itemName = ""
    private var itemDescription = ""
    private var itemValue = ""
    private var itemValueCurrency = ""
    private var images = ""
    /**
     * Stays "no" unless setData loads another value or the yes button is checked when the form is
     * submitted.
     */
    private var insurance = "no"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        // ViewModelProviders.of(this) scopes the model to this fragment, and initUpdateData needs
        // it to exist before it registers the observer.
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        initUpdateData()
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)

        // Reusing the stored request keeps earlier entries. Storing the fresh one otherwise means
        // that later reads of tempRequest return this same object.
        if (appSession!!.tempRequest != null) {
            tempRequestDTO = appSession!!.tempRequest!!
        } else {
            appSession!!.tempRequest = tempRequestDTO
        }

        mgr = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.send_shipment_first, container, false)
    }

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
     * Returns early when detached, because the MainActivity casts need an attached activity. Locks
     * the drawer closed while the form is shown; onDestroy unlocks it and hides the header again.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }

        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        (activity as MainActivity).setHeaderVisibility(View.VISIBLE)
        (activity as MainActivity).setHeaderTitle(getString(R.string.senders_shipment_details))
    }

    private fun initView() {
        try {
            if (appSession!!.user != null) {
                // Default currency comes from the logged-in user; setData later overwrites it with
                // the stored request's currency when editing.
                view!!.findViewById<TextView>(R.id.tvCurrency).setText(appSession!!.user!!.currency)
            }

            dialogProgress = DialogProgress(activity!!)
            view!!.findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            // Cleared before the slots are built, so setData and later uploads start from an empty
            // name list.
            tempImageList.clear()
            // The range 0..4 is inclusive, which gives five empty slots.
            for (i in 0..4) {
                val dto = UtilityDTO()
                dto.image = ""
                imageList.add(dto)
            }
            setImageAdapter()

            // Runs after setImageAdapter so that resetImageList inside setData has an adapter to
            // notify.
            if (tempRequestDTO.isUpdate) {
                setData()
            }

            // Picking unknown weight hides the field and clears weight. onClick reads the edit
            // text again only while the approximate button is checked, so a value typed earlier is
            // dropped.
            view!!.findViewById<RadioGroup>(R.id.rgWeight).setOnCheckedChangeListener { radioGroup: RadioGroup?, i: Int ->
                when (i) {
                    R.id.rbAproxWeight -> {
                        view!!.findViewById<LinearLayout>(R.id.llWeightET).visibility = View.VISIBLE
                    }
                    R.id.rbUnknownWeight -> {
                        view!!.findViewById<LinearLayout>(R.id.llWeightET).visibility = View.GONE
                        weight = ""
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setData() {
        try {

            view!!.findViewById<RoundEditText>(R.id.retLength).setText(tempRequestDTO.length)
            view!!.findViewById<RoundEditText>(R.id.retWidth).setText(tempRequestDTO.width)
            view!!.findViewById<RoundEditText>(R.id.retHeight).setText(tempRequestDTO.height)
            weight = tempRequestDTO.weight
            packageType = tempRequestDTO.packageType
            insurance = tempRequestDTO.insurance

            view!!.findViewById<EditText>(R.id.etItemName).setText(tempRequestDTO.itemName)
            view!!.findViewById<EditText>(R.id.etPackageType).setText(tempRequestDTO.packageType)
            view!!.findViewById<RoundEditText>(R.id.etItemDescription).setText(tempRequestDTO.itemDescription)
            view!!.findViewById<EditText>(R.id.etItemValue).setText(tempRequestDTO.itemValue)

            view!!.findViewById<EditText>(R.id.etPackageType).setText(packageType)

            // An empty stored weight leaves neither weight button checked and hides the field;
            // isValid then reports weight as missing until the user picks an option.
            if (weight.isEmpty()) {
                view!!.findViewById<RadioButton>(R.id.rbAproxWeight).isChecked = false
                view!!.findViewById<LinearLayout>(R.id.llWeightET).visibility = View.GONE
            } else {
                view!!.findViewById<LinearLayout>(R.id.llWeightET).visibility = View.VISIBLE
                view!!.findViewById<RadioButton>(R.id.rbAproxWeight).isChecked = true
                view!!.findViewById<EditText>(R.id.etItemWeight).setText(weight)
            }

            // Any stored value other than "no" or "yes" leaves both insurance buttons unchanged.
            when (insurance) {
                "no" -> view!!.findViewById<RadioButton>(R.id.rbNo).isChecked = true
                "yes" -> view!!.findViewById<RadioButton>(R.id.rbYes).isChecked = true
            }

            view!!.findViewById<TextView>(R.id.tvCurrency).setText(tempRequestDTO.itemValueCurrency)

            // packageImage holds the JSON that getImageJsonString builds; for example
            // [{"image":"a.jpg"}] fills slot 0 and tempImageList[0]. An empty string or more than
            // five entries makes this block throw, so the catch skips resetImageList while the
            // fields set above stay filled.
            val array = JSONArray(tempRequestDTO.packageImage)
            if (array.length() != 0) {
                for (i in 0 until array.length()) {
                    val jsonObject: JSONObject = array[i] as JSONObject
                    val dto = UtilityDTO()
                    dto.image = jsonObject.optString("image")
                    tempImageList.add(jsonObject.optString("image"))
                    imageList[i] = dto
                }
            }
            resetImageList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        try {
            if (v === view!!.findViewById<CardView>(R.id.cvButton)) {
                // Detaching the listener blocks repeat taps while the form is processed. It is
                // attached again when validation fails, when an exception is caught, or by
                // onActivityResult on a RESULT_OK result.
                v.setOnClickListener(null)

                images = getImageJsonString()
                length = view!!.findViewById<RoundEditText>(R.id.retLength).text.toString()
                width = view!!.findViewById<RoundEditText>(R.id.retWidth).text.toString()
                height = view!!.findViewById<RoundEditText>(R.id.retHeight).text.toString()
                itemName = view!!.findViewById<EditText>(R.id.etItemName).text.toString()
                val radioButtonId = view!!.findViewById<RadioGroup>(R.id.rgInsurance).checkedRadioButtonId
                // When no insurance button is checked, the value also falls back to "no".
                insurance = when (radioButtonId) {
                    R.id.rbNo -> "no"
                    R.id.rbYes -> "yes"
                    else -> "no"
                }
                weight = when (view!!.findViewById<RadioGroup>(R.id.rgWeight).checkedRadioButtonId) {
                    R.id.rbAproxWeight -> view!!.findViewById<EditText>(R.id.etItemWeight).text.toString()
                    else -> ""

                }
                packageType = view!!.findViewById<EditText>(R.id.etPackageType).text.toString()
                itemDescription = view!!.findViewById<RoundEditText>(R.id.etItemDescription).text.toString()
                itemValue = view!!.findViewById<EditText>(R.id.etItemValue).text.toString()
                itemValueCurrency = view!!.findViewById<TextView>(R.id.tvCurrency).text.toString()

                // isValid shows its own dialog listing the missing fields. A non-numeric dimension
                // makes it throw instead, and the catch below restores the listener without
                // showing any dialog.
                if (!isValid) {
                    v.setOnClickListener(this)
                    return
                }

                tempRequestDTO.packageImage = images
                tempRequestDTO.packageType = packageType
                tempRequestDTO.weight = weight
                tempRequestDTO.length = length
                tempRequestDTO.width = width
                tempRequestDTO.height = height
                tempRequestDTO.itemValueCurrency = itemValueCurrency
                tempRequestDTO.itemValue = itemValue
                tempRequestDTO.itemName = itemName
                tempRequestDTO.insurance = insurance
                tempRequestDTO.itemDescription = itemDescription

                // Stores the filled DTO in the session so the next screen can read the same
                // request.
                appSession!!.tempRequest = tempRequestDTO
                fragment = SendShipmentSecond()
                // Making this fragment the target with code 9090 gives the next screen a way to
                // reach onActivityResult here, which reattaches the continue listener.
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "SendShipmentSecond")
            }

        } catch (e: Exception) {
            e.printStackTrace()
            v.setOnClickListener(this)
        }

    }

    /**
     * Keeps only filled slots; for example slots "a.jpg", "", "b.jpg", "", "" give
     * [{"image":"a.jpg"},{"image":"b.jpg"}]. With no images it returns an empty string, which
     * isValid reports as a missing package image.
     */
    private fun getImageJsonString(): String {
        val jsonArray = JSONArray()
        for (dto in imageList) {
            if (dto.image.isNotEmpty()) {
                val jsonObject = JSONObject()
                jsonObject.put("image", dto.image)
                jsonArray.put(jsonObject)
            }
        }
        return if (jsonArray.length() != 0)
            jsonArray.toString()
        else
            ""
    }

    private fun setImageAdapter() {
        try {
            // The adapter receives imageList itself, so resetImageList can change slot objects in
            // place and then only needs notifyDataSetChanged.
            imageAdapter = AddImageAdapter(activity!!, imageList)
            imageAdapter!!.setOnClickCallback(onClickCallbackImage)
            imageAdapter!!.setType("add")
            view!!.findViewById<RecyclerView>(R.id.rvImages).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            view!!.findViewById<RecyclerView>(R.id.rvImages).adapter = imageAdapter
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies uploaded names into slots by index. With fewer names than five slots, reading past
     * the end of tempImageList throws after the filled slots are updated. The catch still
     * refreshes the adapter, so the remaining slots keep their previous values.
     */
    private fun resetImageList() {
        try {
            var i = 0
            val s = imageList.size
            while (i < s) {
                val dto = imageList[i]
                val url = tempImageList[i]
                dto.image = url
                i++
            }
            imageAdapter!!.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
            imageAdapter!!.notifyDataSetChanged()
        }

    }

    /**
     * Records what the tapped slot held before calling dialogImageChooser, so the observer can
     * later replace that exact entry in tempImageList.
     */
    private val onClickCallbackImage = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View, position: Int) {
            try {
                tempImage = imageList[position].image
                dialogImageChooser(activity!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * On success the observer puts the returned fileName in place of tempImage's entry, or appends
     * it when an empty slot was tapped, then redraws the slots. On failure it shows a dialog
     * chosen by errorType. In every case it ends by dismissing the progress dialog.
     */
    override fun initUpdateData() {
        try {
            val observerData = Observer<LiveDataResult> { response ->
                if (response.isSuccess) {
                    if (tempImage.isNotEmpty()) {
                        tempImageList[tempImageList.indexOf(tempImage)] = response.result.fileName
                    } else {
                        tempImageList.add(response.result.fileName)
                    }
                    resetImageList()
                } else {
                    when (response.errorType) {
                        BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        BaseInterface.BASE_URL_MISSING -> {
                            // A missing base URL also starts BaseUrlTask to load it again, while
                            // the user sees the generic server error.
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                        // Status 400 and -1 show the server's own message instead of a fixed
                        // string.
                        400 -> dialogOK(activity!!, resources.getString(R.string.whoops), response.result.message)
                        BaseInterface.SERVER_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        -1 -> dialogOK(activity!!, resources.getString(R.string.whoops), response.result.message)
                        else -> {
                        }
                    }
                }
                onPostUpdateData(response.requestType)

            }
            // With this fragment as lifecycle owner, responses are not delivered after it is
            // destroyed.
            updateDataViewModel!!.successData.observe(this, observerData)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Dismisses any progress dialog still showing before creating a new one, so at most one opened
     * here is visible. requestType is ignored.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    /**
     * Undoes what initHeader set. When this fragment was given a target with a nonzero request
     * code, it also sends RESULT_OK with an empty Intent to that target as it is destroyed.
     */
    override fun onDestroy() {
        try {
            (activity as MainActivity).setHeaderVisibility(View.GONE)
            (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Any result other than RESULT_OK returns before the request code is checked. A RESULT_OK
     * result also reapplies the header and reattaches the continue listener, so the button works
     * again after the next screen reports back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if (activity == null) {
                return
            }

            if (resultCode == Activity.RESULT_OK) {
                initHeader()
                view!!.findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            } else {
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Uses the first of these that names an existing file: the cropPicturePath field, the
        // session's crop path, picturePath, then the session's file path.
        if (requestCode == BaseInterface.CROP && resultCode == Activity.RESULT_OK) {
            try {

                if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile) {
                    cropPicturePath = appSession!!.cropImagePath
                }

                if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile) {
                    cropPicturePath = picturePath
                }

                if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile) {
                    cropPicturePath = appSession!!.filePath
                }

                if (!TextUtils.isEmpty(cropPicturePath) && File(cropPicturePath).isFile) {
                    // The compressed copy is named COMPRESS_ plus day, short month name, year, an
                    // underscore and the time to the second. Locale.US keeps the month names the
                    // same regardless of device language.
                    val fileName = "COMPRESS_" + SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date()) + ".jpg"
                    val file = utilities!!.getNewFile("/Postman/Compress", fileName)
                    FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", file)
                    val mFilePath = file.path
                    val compressImage = ImageCompression().compressImage(cropPicturePath, mFilePath)

                    // The request sends type "package" and profile_image holding the compressed
                    // file's path. checkPreUpdateData shows the progress dialog that the observer
                    // later dismisses.
                    upValues.clear()
                    upValues["type"] = "package"
                    upValues["profile_image"] = compressImage
                    checkPreUpdateData("multi-part-upload-file")
                    updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "multi-part-upload-file")
                } else {
                    Toast.makeText(activity!!, resources.getString(R.string.crop_action_error), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                try {
                    e.printStackTrace()
                    Toast.makeText(activity!!, resources.getString(R.string.crop_action_error), Toast.LENGTH_LONG).show()
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }

            }

        } else if (requestCode == BaseInterface.GALLERY && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }

            try {

                if (data.data == null) {
                    return
                }

                var fileUri: Uri? = data.data
                if (fileUri != null) {
                    // Falls back to the URI's own path when no absolute path is resolved. The path
                    // is also saved in the session so the crop branch can still find the file if
                    // picturePath is lost.
                    picturePath = utilities!!.getAbsolutePath(fileUri)
                    if (TextUtils.isEmpty(picturePath)) {
                        picturePath = fileUri.path!!
                    }

                    appSession!!.filePath = picturePath

                    // Looks up the picked file in MediaStore by its DATA path. A match swaps in a
                    // content URI built from the row's _ID; for example, id 42 gives the external
                    // images URI followed by "/42".
                    val cursor = activity!!.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.ImageColumns._ID), MediaStore.Images.ImageColumns.DATA + "=? ", arrayOf(picturePath), null)
                    if (cursor != null && cursor.moveToFirst()) {
                        val imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID))
                        fileUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + imageId)
                        cropPicturePath = fileUri!!.path!!
                    }
                    cursor!!.close()

                    performCrop(activity!!, fileUri!!)
                } else {
                    Toast.makeText(activity!!, resources.getString(R.string.gallery_pick_error), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                try {
                    e.printStackTrace()
                    Toast.makeText(activity!!, resources.getString(R.string.gallery_pick_error), Toast.LENGTH_LONG).show()
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }

            }

        } else if (requestCode == BaseInterface.CAMERA && resultCode == Activity.RESULT_OK) {

            try {

                // The session copy covers the case where picturePath is empty when the camera
                // result arrives.
                if (TextUtils.isEmpty(picturePath)) {
                    picturePath = appSession!!.filePath
                }

                if (!TextUtils.isEmpty(picturePath)) {
                    // The authority is the package name plus ".provider", the same authority used
                    // in the crop branch.
                    val fileUri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", File(picturePath))
                    cropPicturePath = fileUri.path!!
                    performCrop(activity!!, fileUri)
                } else {
                    Toast.makeText(activity!!, resources.getString(R.string.camera_capture_error), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                try {
                    e.printStackTrace()
                    Toast.makeText(activity!!, resources.getString(R.string.camera_capture_error), Toast.LENGTH_LONG).show()
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }

            }

        }
    }

    /**
     * Checks the values captured in onClick, except the weight radio buttons, which it reads from
     * the views. Every failed field adds its label to one list, and that list is shown in a single
     * dialog.
     */
    private val isValid: Boolean
        get() {
            var valid = true
            val list = ArrayList<String>()

            if (TextUtils.isEmpty(images)) {
                list.add(resources.getString(R.string.package_image))
                valid = false
            }

            // Missing weight is reported when no weight option is chosen and no weight was
            // captured.
            if (!view!!.findViewById<RadioButton>(R.id.rbAproxWeight).isChecked && !view!!.findViewById<RadioButton>(R.id.rbUnknownWeight).isChecked
                    && TextUtils.isEmpty(weight)) {
                list.add(resources.getString(R.string.weight))
                valid = false
            }

            if (view!!.findViewById<RadioButton>(R.id.rbAproxWeight).isChecked) {
                if (TextUtils.isEmpty(weight)) {
                    list.add(resources.getString(R.string.weight))
                    valid = false
                }
            }

            // Each dimension must parse as a float and be nonzero. For example, "0" and "0.0" fail
            // as 0f while "2.5" passes; non-numeric text throws NumberFormatException out to
            // onClick's catch.
            if (TextUtils.isEmpty(length)) {
                list.add(resources.getString(R.string.length))
                valid = false
            } else if (length.toFloat() == 0f) {
                list.add(resources.getString(R.string.length))
                valid = false
            }

            if (TextUtils.isEmpty(width)) {
                list.add(resources.getString(R.string.width))
                valid = false
            } else if (width.toFloat() == 0f) {
                list.add(resources.getString(R.string.width))
                valid = false
            }

            if (TextUtils.isEmpty(height)) {
                list.add(resources.getString(R.string.height))
                valid = false
            } else if (height.toFloat() == 0f) {
                list.add(resources.getString(R.string.height))
                valid = false
            }

            if (TextUtils.isEmpty(itemName)) {
                list.add(resources.getString(R.string.item_name))
                valid = false
            }

            if (TextUtils.isEmpty(itemDescription)) {
                list.add(resources.getString(R.string.item_description))
                valid = false
            }

            if (TextUtils.isEmpty(itemValueCurrency)) {
                list.add(resources.getString(R.string.currency))
                valid = false
            }

            if (TextUtils.isEmpty(itemValue)) {
                list.add(resources.getString(R.string.item_value))
                valid = false
            }

            // The dialog appears once per tap, listing every failed field together.
            if (!valid) {
                dialogValidation(activity!!, resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), list)
            }

            return valid
        }

    private val onCompleteListener = object : CountrySearch.OnCompleteListener {
        override fun onComplete(countryDTO: CountryDTO) {
            view!!.findViewById<TextView>(R.id.tvCurrency).text = countryDTO.phoneCode
        }
    }
}
