/*
 * Shows the signed-in account's photos in a three-column grid, adds new ones through a
 * camera-or-gallery square cropper, and deletes the one picked in the grid. The photos list
 * created in onCreate backs the GalleryAdapter. loadPhotos, uploadImage and deletePhotos change
 * that list in their server success callbacks, and each change is followed by a notify call at the
 * matching position so grid rows stay aligned with list indices. The add button runs a chain: plan
 * check, camera permission, the cropper launcher, then uploadImage. The adapter's selection
 * callbacks set photoSelected, which the delete menu item reads. An empty result swaps in a
 * no-content text and a placeholder background.
 */
package com.pelbevo.weldeto

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.pelbevo.weldeto.adapter.GalleryAdapter
import com.pelbevo.weldeto.model.ProfilePhoto
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import taimoor.sultani.sweetalert2.Sweetalert

class ManagePhotosActivity : AppCompatActivity(), GalleryAdapter.OnRecyclerViewItemInteractionListener {
    /**
     * Shared with the adapter, which is given this same list in onCreate. It is null until
     * onCreate assigns it, and every later access uses !!, so no callback may run before that
     * assignment.
     */
    var photos: ArrayList<ProfilePhoto>? = null
    /**
     * Starts as the activity itself at construction and is reassigned to the same instance in
     * onCreate. Dialogs, the adapter, layout managers and network requests all take this as their
     * context.
     */
    private var mContext: Context = this
    var adapter: GalleryAdapter? = null
    /**
     * Id of the photo chosen in the grid. onItemInteraction(id) sets it, while onItemInteraction()
     * and a successful delete clear it. While it is null, the delete menu item shows nothing.
     */
    var photoSelected: String? = null

    /**
     * Filled once per activity instance by setupOutputUri. Later calls keep the first file and its
     * URI.
     */
    private var outputUri: Uri? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    var linearLayout: LinearLayout? = null
    lateinit var noContentTextView: TextView

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photos)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mContext = this@ManagePhotosActivity

        val sharedPreferences = getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE)
        // Read once here and captured by the button's click lambda, so a plan change saved while
        // this screen is open has no effect until the activity is recreated. A missing key counts
        // as "free".
        val accountType = sharedPreferences.getString("accountType", "free")

        linearLayout = findViewById(R.id.linearLayout)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            // A free account can only start an add while the list is empty. With one or more
            // photos loaded, for example size 1, it opens SubscribeActivity and returns before any
            // permission check.
            if(accountType == "free"){
                if(photos!!.size > 0){
                    startActivity(Intent(this, SubscribeActivity::class.java))
                    return@setOnClickListener
                }
            }
            // The content root view is the parent the rationale Snackbar attaches to.
            val rootLayout = findViewById<View>(android.R.id.content).rootView
            onClickRequestPermission(rootLayout)
        }

        photos = ArrayList()
        adapter = GalleryAdapter(mContext, photos)

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        // The 3 spans here must match the spanCount of 3 given to GridSpacingItemDecoration below,
        // or the column arithmetic in getItemOffsets puts margins on the wrong sides.
        var mLayoutManager = GridLayoutManager(mContext, 3)
        recyclerView.layoutManager = mLayoutManager
        // Adds 15 px of spacing with outer edges included. getItemOffsets shows how it is split
        // per column.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(3, 15, true))
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        registerForContextMenu(recyclerView)


        noContentTextView = findViewById(R.id.noContentTextView)
        noContentTextView.visibility = View.GONE


        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(
                mContext,
                R.color.colorPrimary
            )
        )
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            // itemCount is read while the old rows are still in the list, so the removed range
            // covers every old row before clear and the reload append fresh rows from index 0.
            // loadPhotos never clears the list itself, so this clear is what prevents duplicates.
            adapter!!.notifyItemRangeRemoved(0,adapter!!.itemCount)
            photos!!.clear()
            loadPhotos()
        }
        )

        // First fill of the grid. At this point the list is empty, so no clear is needed.
        loadPhotos()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_photo, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
       return when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        R.id.action_delete -> {
           // Without a selection the item still returns true, so the tap is consumed silently.
           if(photoSelected != null){

               Sweetalert(this, Sweetalert.WARNING_TYPE)
                   .setTitleText(getString(R.string.photo_delete_confirm_title))
                   .setContentText(getString(R.string.photo_delete_confirm_text))
                   .setConfirmText(getString(R.string.photo_delete_confirm_button))
                   .setCancelText(getString(R.string.dialog_cancel))
                   .showConfirmButton(true)
                   .setConfirmClickListener { sDialog ->
                       deletePhotos(photoSelected!!)
                       sDialog.dismiss()
                   }
                   .show()
           }


            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }
    }


    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    private fun onClickRequestPermission(view: View) {
        when (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        )) {
            PackageManager.PERMISSION_GRANTED -> {
                startTakePicture()
            }
            else -> {
                val permissionRequest = Manifest.permission.CAMERA
                when {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissionRequest) -> {
                        val text = getString(R.string.photo_permission_required_dialog_text)
                        view.showSnackbar(
                            view, text, Snackbar.LENGTH_INDEFINITE, getString(R.string.ok)
                        ) {
                            requestPermissionLauncher.launch(
                                Manifest.permission.CAMERA
                            )
                        }
                    }
                    else -> {
                        requestPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            }
        }
    }

    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity reaches STARTED, as the Activity Result API requires. A successful crop hands
     * its content URI, as a string, on to the upload. A failure or a cancel is only logged.
     */
    private val cropImage = registerForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            // Use the returned uri.
            handleCropImageResult( result.uriContent.toString())
        } else {
            // An error occurred (or the user backed out of the cropper).
            val exception = result.error
            Log.w("crop", "No cropped image", exception)
        }
    }

    private fun handleCropImageResult(uri: String) {
        // process the new image
       uploadImage(uri)
    }

    /**
     * Also registered during construction. A grant continues straight into the cropper; a denial
     * is only logged, and the user must tap the button again to retry.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
               startTakePicture()
            } else {
                Log.i("Permission: ", "Denied")
            }
        }

    /**
     * Creates the image file first, then opens the cropper with both gallery and camera as
     * sources. The crop frame is fixed at 1:1, the window can shrink to no less than 60×60, and
     * the result is at least 250×250 px.
     */
    fun startTakePicture() {
        setupOutputUri()
        cropImage.launch(
            CropImageContractOptions(
                null,
                CropImageOptions(
                    imageSourceIncludeGallery = true,
                    imageSourceIncludeCamera = true,
                    guidelines = CropImageView.Guidelines.ON,
                    scaleType = CropImageView.ScaleType.FIT_CENTER,
                    autoZoomEnabled = false,
                    fixAspectRatio = true,
                    aspectRatioX = 1,
                    aspectRatioY = 1,
                    minCropWindowWidth = 60,
                    minCropWindowHeight = 60,
                    minCropResultWidth = 250,
                    minCropResultHeight = 250
                )
            )
        )
    }
    /**
     * The Snackbar is built on the view argument, but the action receives the extension's
     * receiver. At the one call site both are the same root view. With a null actionMessage the
     * Snackbar is shown without an action.
     */
    fun View.showSnackbar(
        view: View,
        msg: String,
        length: Int,
        actionMessage: CharSequence?,
        action: (View) -> Unit
    ) {
        val snackbar = Snackbar.make(view, msg, length)
        if (actionMessage != null) {
            snackbar.setAction(actionMessage) {
                action(this)
            }.show()
        } else {
            snackbar.show()
        }
    }

    /**
     * Builds the FileProvider authority as the package name plus ".cropper.fileprovider". For
     * package com.pelbevo.weldeto that gives "com.pelbevo.weldeto.cropper.fileprovider".
     * getUriForFile throws IllegalArgumentException unless a provider with that authority covers
     * the file's directory.
     */
    private fun setupOutputUri(){
        if (outputUri == null) {
            outputUri = FileProvider.getUriForFile(
                mContext,
                "${mContext.applicationContext?.packageName}$AUTHORITY_SUFFIX",
                createImageFile()
            )
        }
    }


    /**
     * Turns the refresh spinner on, then issues a GET through NetworkRequest. The spinner is
     * turned off in both the success and the error callback. Rows are appended to whatever is
     * already in photos.
     */
    fun loadPhotos() {
        swipeRefreshLayout.isRefreshing = true
        val resultCallback: IResult = object : IResult {
            override fun notifySuccess(response: String) {
                try{
                    // Expects a JSON array. Each element needs seven string fields, and a missing
                    // field throws into the catch below. Elements parsed before the failing one
                    // stay in the list and remain shown.
                    val jsonArray = JSONArray(response)
                    if(jsonArray.length() > 0){
                        noContentTextView.visibility = View.GONE
                        linearLayout!!.setBackgroundResource(0);

                        var jsonObject: JSONObject

                        for (index in 0..jsonArray.length() - 1) {
                            jsonObject = jsonArray.getJSONObject(index)
                            val id = jsonObject.getString("id")
                            val small = jsonObject.getString("small")
                            val medium = jsonObject.getString("medium")
                            val large = jsonObject.getString("large")
                            val date = jsonObject.getString("date")
                            val status = jsonObject.getString("status")
                            val type = jsonObject.getString("type")
                            photos!!.add(ProfilePhoto(id, small, medium, large, date, status, type))
                            Log.d("debug", "Photos added")
                            // Each row is announced right after it is appended, at index size - 1.
                            // For example, the third element becomes index 2.
                            adapter!!.notifyItemInserted(photos!!.size - 1)
                        }

                    }else{
                            noContentTextView.visibility = View.VISIBLE
                            linearLayout!!.setBackgroundResource(R.drawable.background_photo_activity);
                        }

                }catch(e: Throwable){
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"")
                }

                swipeRefreshLayout.isRefreshing = false
            }

            override fun notifyError(error: VolleyError) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!")
                swipeRefreshLayout.isRefreshing = false
            }

        }
        val url = "https://www.service.example/account/photos"
        val networkRequest = NetworkRequest(resultCallback, mContext)
        networkRequest.getData(url)
    }

    /**
     * The bitmap must be non-null, because !! throws before the try is reached. The image is
     * compressed to JPEG at quality 100, then Base64-encoded with DEFAULT flags, which insert line
     * breaks. If encoding runs out of memory, the bitmap is recompressed at quality 50 and encoded
     * again. Any other exception leaves the result null.
     */
    fun getStringImage(bmp: Bitmap?): String? {
        val baos = ByteArrayOutputStream()
        bmp!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        var encodedImage: String? = null
        try {
            System.gc() //force GC to work, before converting to sting,
            encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
        } catch (ex: Exception) {
            ex.printStackTrace()
        } catch (ex: OutOfMemoryError) {
            val baos2 = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos2)
            val array = baos2.toByteArray()
            encodedImage = Base64.encodeToString(array, Base64.DEFAULT)
            Log.e("EWN", "Out of memory error catched")
        }
        return encodedImage
    }

    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus "_", with a ".jpg" suffix.
     * createTempFile inserts generated characters between prefix and suffix, so two calls in the
     * same second still get distinct files. If the app's external Pictures directory is
     * unavailable and null is passed, Java uses its default temp directory.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            FILE_NAMING_PREFIX + timeStamp + FILE_NAMING_SUFFIX, /* prefix */
            FILE_FORMAT, /* suffix */
            storageDir /* directory */
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun uploadImage(uri: String) {
        val dialog = Sweetalert(mContext, Sweetalert.PROGRESS_TYPE)

        dialog.setTitleText(getString(R.string.photo_uploading_title))
            .setCancelable(false)

        dialog.show()
        val resultCallback: IResult = object : IResult {
            override fun notifySuccess(response: String) {

                dialog.setCancelable(true)
                Log.d("photo", response)

                try{
                    val json = JSONObject(response)
                    // "status" here is the outcome of the request. The photo's own state arrives
                    // as "photo_status" below, unlike loadPhotos, where each element's "status" is
                    // the photo state.
                    if(json.getString("status") == "success"){
                        val id = json.getString("id");
                        val small = json.getString("small")
                        val medium = json.getString("medium");
                        val large = json.getString("large");
                        val date = json.getString("date");
                        val photoStatus = json.getString("photo_status");
                        val type = json.getString("type");
                        photos!!.add(ProfilePhoto(id, small, medium, large, date, photoStatus, type))

                        noContentTextView.visibility = View.GONE
                        linearLayout!!.setBackgroundResource(0);

                        // The new photo is appended at the end, so it is announced at the last
                        // index, the same way loadPhotos announces its rows.
                        adapter!!.notifyItemInserted(photos!!.size - 1)


                        dialog.setTitleText(getString(R.string.photo_upload_success_title))
                            .showConfirmButton(true)
                            .setContentText(getString(R.string.photo_upload_success_message))
                            .changeAlertType(Sweetalert.SUCCESS_TYPE)
                        dialog.show()
                    }else{
                        // Only the first message in the server's "error" array is shown.
                        val errorFinal: String =
                            (json.getJSONArray("error").get(0).toString())
                        dialog.setTitleText(getString(R.string.swal_error_title))
                            .showConfirmButton(true)
                            .setContentText(errorFinal)
                            .changeAlertType(Sweetalert.ERROR_TYPE)
                    }
                }catch(e: Throwable){
                    // A missing field in a success response also lands here. The photo is then not
                    // added, and the generic retry message is shown.
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"")
                    dialog.setTitleText(getString(R.string.swal_error_title))
                        .setContentText("Please retry in few minutes")
                        .changeAlertType(Sweetalert.ERROR_TYPE)
                }

            }

            override fun notifyError(error: VolleyError) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!")
                dialog.setCancelable(true)
                dialog.setTitleText(getString(R.string.swal_error_title))
                    .setContentText("Please retry in few minutes")
                    .changeAlertType(Sweetalert.ERROR_TYPE)
            }

        }

        val url = "https://www.service.example/photo/add-from-apps"
        val networkRequest = NetworkRequest(resultCallback, mContext)
        val params: MutableMap<String, String?> = HashMap()
        val bitmap = getBitmapFromUri(mContext, Uri.parse(uri))

        params["image"] = getStringImage(bitmap)
        networkRequest.postData(url, params)

    }

    @SuppressLint("NotifyDataSetChanged")
    private fun deletePhotos(id: String) {


        val dialog = Sweetalert(mContext, Sweetalert.PROGRESS_TYPE)

        dialog.setTitleText(getString(R.string.swal_please_wait))
            .setCancelable(false)

        dialog.show()

        val resultCallback: IResult = object : IResult {
            override fun notifySuccess(response: String) {

                Log.d("photo", response)
                dialog.setCancelable(true)

                try{
                    val json = JSONObject(response)
                    if(json.getString("status") == "success"){
                        // Only the first entry with a matching id is removed. The break stops the
                        // loop right after removeAt, before later indices shift. If no entry
                        // matches, the list and the selection stay unchanged, but the success
                        // dialog is still shown.
                        for(i in 0 until photos!!.size){
                            if(photos!![i].id == id){
                                photos!!.removeAt(i)
                                adapter!!.notifyItemRemoved(i)

                                photoSelected = null
                                break
                            }
                        }
                        // Removing the last photo brings back the same placeholder that loadPhotos
                        // shows for an empty array.
                        if(photos!!.size == 0){
                            noContentTextView.visibility = View.VISIBLE
                            linearLayout!!.setBackgroundResource(R.drawable.background_photo_activity);
                        }

                        dialog.setTitleText(json.getString("swal_title"))
                            .setContentText(json.getString("swal_msg"))
                            .changeAlertType(Sweetalert.SUCCESS_TYPE)

                    }else{
                        dialog.setTitleText(getString(R.string.swal_error_title))
                            .setContentText(json.getString("reason"))
                            .changeAlertType(Sweetalert.ERROR_TYPE)
                    }
                }catch(e: Throwable){
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"")
                    dialog.setTitleText(getString(R.string.swal_error_title))
                        .setContentText("Please retry in few minutes")
                        .changeAlertType(Sweetalert.ERROR_TYPE)
                }
            }

            override fun notifyError(error: VolleyError) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!")
                dialog.setCancelable(true)
                dialog.setTitleText(getString(R.string.swal_error_title))
                    .setContentText("Please retry in few minutes")
                    .changeAlertType(Sweetalert.ERROR_TYPE)
            }

        }
        val url = "https://www.service.example/photo/delete/$id"
        val networkRequest = NetworkRequest(resultCallback, mContext)
        networkRequest.getData(url)
    }

    /**
     * Every row is marked changed so the adapter can redraw selection state everywhere, since the
     * previously selected row's position is not tracked here.
     */
    override fun onItemInteraction(id: String) {
        photoSelected = id;
        adapter!!.notifyItemRangeChanged(0, photos!!.size)
    }
    /**
     * Clears the selection and redraws all rows, so the delete menu item does nothing until
     * another photo is chosen.
     */
    override fun onItemInteraction() {
        photoSelected = null;
        adapter!!.notifyItemRangeChanged(0, photos!!.size)
    }

    /**
     * RecyclerView item decoration - give equal margin around grid item
     */
    private class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) :
        RecyclerView.ItemDecoration() {
        /**
         * With includeEdge, each column's left plus right offsets equal the spacing, and
         * neighbours sum to the full spacing. With spanCount 3 and spacing 15, columns 0, 1 and 2
         * get left/right of 15/5, 10/10 and 5/15. That makes every inner gap 5 + 10 = 15, with 15
         * at both outer edges; the first row also gets top 15, and every row gets bottom 15.
         * Without includeEdge the outer edges are 0: left/right are 0/10, 5/5 and 10/0, and only
         * rows after the first get a top offset. Integer division rounds down when spacing is not
         * a multiple of spanCount.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view) // item position
            val column = position % spanCount // item column
            if (includeEdge) {
                outRect.left =
                    spacing - column * spacing / spanCount // spacing - column * ((1f / spanCount) * spacing)
                outRect.right =
                    (column + 1) * spacing / spanCount // (column + 1) * ((1f / spanCount) * spacing)
                if (position < spanCount) { // top edge
                    outRect.top = spacing
                }
                outRect.bottom = spacing // item bottom
            } else {
                outRect.left = column * spacing / spanCount // column * ((1f / spanCount) * spacing)
                outRect.right =
                    spacing - (column + 1) * spacing / spanCount // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing // item top
                }
            }
        }
    }
    /**
     * These constants feed createImageFile's file name and setupOutputUri's provider authority.
     */
    companion object {
        const val DATE_FORMAT = "yyyyMMdd_HHmmss"
        const val FILE_NAMING_SUFFIX = "_"
        const val FILE_NAMING_PREFIX = "JPEG_"
        const val FILE_FORMAT = ".jpg"
        const val AUTHORITY_SUFFIX = ".cropper.fileprovider"

        /**
         * Returns null for a missing file. BitmapFactory.decodeStream also yields null for data it
         * cannot decode. The stream is closed once decoded.
         */
        fun getBitmapFromUri(ctx: Context?, intentDataUri: Uri): Bitmap? {
            // Default options decode the image at full resolution, with no downsampling. That
            // full-size bitmap is what getStringImage compresses.
            val options = BitmapFactory.Options()
            var input: InputStream? = null
            try {
                // ctx must be non-null, because !! throws a NullPointerException, which this catch
                // does not handle.
                input = ctx!!.contentResolver.openInputStream(intentDataUri)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return null
            }
            // A null stream from the resolver also gives null here, through the safe call.
            return input?.use { BitmapFactory.decodeStream(it, null, options) }
        }
    }
}
