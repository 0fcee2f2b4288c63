/*
 * Collects a bug or feedback report inside ReportBugActivity. The screenshot given to newInstance
 * travels as PNG bytes in the arguments. It is decoded for a thumbnail and a press-and-hold
 * preview, and written to a cache file when sending. On view creation a non-cancelable loading
 * dialog opens and a callback chain starts: getLocation reports to onLocationGet, which settles
 * currentLocation and asks for network strength, and onSignalStrengthGet turns device, language,
 * network and log data into the JSON kept in reportingJson, then closes the dialog. onSendClick,
 * called by the activity, posts that JSON and the optional image through ApiManager.
 */
package am.appwise.reportingtool.view.fragment

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import am.appwise.reportingtool.repo.ApiManager
import am.appwise.reportingtool.utils.Device
import am.appwise.reportingtool.utils.Language
import am.appwise.reportingtool.utils.Location
import am.appwise.reportingtool.utils.Network
import am.appwise.reportingtool.utils.OnLocationGetListener
import am.appwise.reportingtool.utils.OnStrengthGetListener
import am.appwise.reportingtool.utils.ReportingObject
import am.appwise.reportingtool.utils.getAppVersion
import am.appwise.reportingtool.utils.getBattery
import am.appwise.reportingtool.utils.getCPUName
import am.appwise.reportingtool.utils.getCurrentDate
import am.appwise.reportingtool.utils.getDeviceCodename
import am.appwise.reportingtool.utils.getDeviceLanguage
import am.appwise.reportingtool.utils.getDeviceLanguageCode
import am.appwise.reportingtool.utils.getDeviceLocale
import am.appwise.reportingtool.utils.getDeviceModel
import am.appwise.reportingtool.utils.getDeviceName
import am.appwise.reportingtool.utils.getDeviceVendor
import am.appwise.reportingtool.utils.getImei
import am.appwise.reportingtool.utils.getLocation
import am.appwise.reportingtool.utils.getLogs
import am.appwise.reportingtool.utils.getNetworkStrength
import am.appwise.reportingtool.utils.getNetworkType
import am.appwise.reportingtool.utils.getOSName
import am.appwise.reportingtool.utils.getOSVersion
import am.appwise.reportingtool.utils.getRamSize
import am.appwise.reportingtool.utils.getSDKVersion
import am.appwise.reportingtool.utils.getScreenResolution
import am.appwise.reportingtool.utils.getScreenSize
import am.appwise.reportingtool.view.activity.ReportBugActivity
import am.appwise.reportingtool.view.dialog.LoadingDialog

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.android.gms.location.places.Places
import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.math.abs

import kotlinx.android.synthetic.main.fragment_send_feedback.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SendFeedbackFragment : BaseFragment(), OnLocationGetListener, OnStrengthGetListener,
    ReportBugActivity.OnSendClickListener {

    /**
     * Stays null until onLocationGet stores a value; the place lookup callback also checks it to
     * act only once.
     */
    private var currentLocation: Location? = null
    /**
     * Decoded from the argument bytes in initFinalImage and compressed again in onSendClick.
     */
    private var finalBitmap: Bitmap? = null
    private var activityName: String = ""
    /**
     * Empty until onSignalStrengthGet finishes; onSendClick sends whatever is stored here at that
     * moment.
     */
    private var reportingJson: String = ""

    private lateinit var loadingDialog: LoadingDialog

    companion object {
        private const val FINAL_BITMAP = "fBitmap"
        private const val ACTIVITY = "activity"

        /**
         * A Bitmap is not put into the Bundle directly; it is stored as PNG bytes under
         * FINAL_BITMAP and decoded back in initFinalImage.
         */
        fun newInstance(finalBitmap: Bitmap?, activityName: String): SendFeedbackFragment {
            val fragment = SendFeedbackFragment()
            val args = Bundle()
            val compressor = ByteArrayOutputStream()
            // A null bitmap writes nothing, so the stored array is then empty.
            finalBitmap?.compress(Bitmap.CompressFormat.PNG, 100, compressor)
            args.putByteArray(FINAL_BITMAP, compressor.toByteArray())
            args.putString(ACTIVITY, activityName)

            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_send_feedback, container, false)
    }

    /**
     * The loading dialog shown here is not cancelable and is dismissed only in
     * onSignalStrengthGet, so it covers the screen until the location and network steps have
     * finished.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getLocation(context!!,this)

        loadingDialog = LoadingDialog(activity!!)
        loadingDialog.setCancelable(false)
        loadingDialog.show()

        root.setBackgroundColor(ReportingTool.colorContentBackground)

        initFinalImage()
        initLine()
        initTitle()

        // Registers this fragment so that the activity's send action reaches onSendClick.
        baseActivity.setOnSendClickListener(this)
    }

    private fun initFinalImage() {

        ViewCompat.setElevation(preview, 20f)

        hidePreview()

        // The !! throws if the fragment was created without newInstance and the activity name is
        // missing.
        activityName = arguments?.getString(ACTIVITY)!!

        // The cast fails if the argument is absent, so the fragment depends on newInstance.
        val finalBitmapBytes = arguments?.get(FINAL_BITMAP) as ByteArray
        finalBitmap = BitmapFactory.decodeByteArray(finalBitmapBytes, 0, finalBitmapBytes.size)
        previewImage.setImageBitmap(finalBitmap)

        val uriList = ArrayList<Bitmap>()
        uriList.add(finalBitmap!!)

        withMedia.setTextColor(ReportingTool.colorAccent)

        media.setImageBitmap(finalBitmap)
        // Returning true consumes ACTION_DOWN, which Android needs in order to deliver the later
        // UP or CANCEL of the same gesture. Holding the thumbnail therefore shows the preview, and
        // lifting the finger or cancelling the gesture hides it.
        media?.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> showPreviewWithAnimation()
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> hidePreviewWithAnimation()
            }
            true
        }

    }

    private fun initLine() {

        line.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorLightGray))
        messageLine.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorLightGray))

        // The underline under each input turns accent colored while its field has focus and gray
        // otherwise.
        titleInput.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) line.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorAccent))
            else line.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorLightGray))
        }

        messageInput.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) messageLine.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorAccent))
            else messageLine.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorLightGray))
        }
    }

    private fun initTitle() {
        // The text follows the activity's report flag, bug for a report and feedback otherwise,
        // and the user can edit it.
        titleInput.setText(if (baseActivity.report) R.string.bug else R.string.feedback)
    }

    /**
     * Scale 0 and alpha 0 hide the preview and its dimming layer without removing them, so the
     * animations below can grow them back.
     */
    private fun hidePreview() {
        previewImage.scaleX = 0.0f
        previewImage.scaleY = 0.0f
        previewDimm.alpha = 0.0f
    }

    private fun hidePreviewWithAnimation() {

        // Always starts at 1.0 whatever the current scale, and drives image scale and dim alpha
        // together from one value.
        val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
        animator.addUpdateListener {
            val value = animator.animatedValue as Float
            previewImage.scaleX = value
            previewImage.scaleY = value
            previewDimm.alpha = value
        }
        animator.start()

    }

    private fun showPreviewWithAnimation() {

        // The mirror of the hide animation: scale and dim alpha go together from 0.0 to 1.0.
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        animator.addUpdateListener {
            val value = animator.animatedValue as Float
            previewImage.scaleX = value
            previewImage.scaleY = value
            previewDimm.alpha = value
        }
        animator.start()

    }

    override fun onLocationGet(fusedLocation: android.location.Location?) {

        // With no fix, a zero coordinate with an empty address is stored and the chain skips the
        // place lookup and goes straight to network strength.
        if (fusedLocation == null) {

            currentLocation = Location(0.0,0.0, "")

            if (context != null) {
                getNetworkStrength(context!!, this)
            }
            return
        }

        val latitude = fusedLocation.latitude
        val longitude = fusedLocation.longitude
        var address = ""

        // If the fragment is detached, nothing is stored and no network strength is requested, so
        // the chain stops here.
        if (context != null) {
            val placeDetectionClient = Places.getPlaceDetectionClient(context!!, null)
            try {
                placeDetectionClient.getCurrentPlace(null).addOnCompleteListener { task ->
                    // A failed lookup (no network, an API error) finds no places.
                    val response = if (task.isSuccessful) task.result else null
                    // The body runs only while no location has been stored, so a later completion
                    // cannot store a new location or request network strength again.
                    if (currentLocation == null) {
                        for (placeLikelihood in response ?: listOf()) {
                            // Takes the first place with likelihood 0 whose latitude lies south of
                            // the device by less than 0.0015 degrees. For example, device 40.1800
                            // and place 40.1790 give -0.0010 and match, while a place at 40.1810
                            // gives +0.0010 and is skipped. Once an address is set, later entries
                            // cannot match.
                            if (placeLikelihood.likelihood == 0f
                                && placeLikelihood.place.latLng.latitude - latitude < 0
                                && abs(placeLikelihood.place.latLng.latitude - latitude) < 0.0015
                                && address == ""
                            ) {
                                address = placeLikelihood.place.address.toString()
                                currentLocation = Location(
                                    placeLikelihood.place.latLng.latitude,
                                    placeLikelihood.place.latLng.longitude, address
                                )
                            }
                        }
                        // When no place matched, the raw coordinates are kept with an empty
                        // address.
                        if (currentLocation == null) {
                            currentLocation = Location(latitude, longitude, address)
                        }
                        if (context != null) {
                            getNetworkStrength(context!!, this)
                        }
                    }
                    // Releases the place buffer only after the loop, so the place data read above
                    // is still available while the loop runs.
                    response?.release()
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                currentLocation = Location(latitude, longitude, address)
                getNetworkStrength(context!!, this)
            }
        }
    }

    /**
     * Only reached from the network strength request made in onLocationGet. Every path there
     * stores currentLocation first, which the !! below relies on.
     */
    override fun onSignalStrengthGet(strength: String) {

        val battery = getBattery(context!!)
        val device = Device(
            getDeviceVendor(),
            getDeviceModel(),
            getDeviceName(),
            getDeviceCodename(),
            getOSName(),
            getOSVersion(),
            getSDKVersion(),
            getCPUName(),
            getScreenSize(context!!),
            getScreenResolution(context!!),
            getImei(context!!),
            getRamSize(context!!),
            battery
        )
        val dateTime = getCurrentDate()
        val id = UUID.randomUUID().toString()
        val language = Language(
            getDeviceLanguage(),
            getDeviceLanguageCode(),
            getDeviceLocale()
        )
        val network = Network(
            getNetworkType(context!!),
            strength
        )
        var logs = getLogs()
        // Collapses every run of whitespace, including line breaks, into one space, so the log
        // becomes a single line.
        logs = logs.replace(Regex("\\s+"), " ")
        logs = logs.replace(Regex("s/(?=[\"\\\\])/\\\\/g"), ":")
        // Puts a backslash before each double quote; for example a"b becomes a\"b.
        logs = logs.replace("\"", "\\\"", false)

        val reporting = ReportingObject(
            currentLocation!!,
            device,
            dateTime,
            id,
            language,
            network,
            activityName,
            logs,
            getAppVersion(context!!),
            "0.1.0",
            ReportingTool.userData,
            ReportingTool.accessToken,
            ReportingTool.activity.packageName
        )

        // Ends the wait that began in onViewCreated; the report JSON is built synchronously on the
        // next line.
        loadingDialog.dismiss()

        reportingJson = Gson().toJson(reporting)

    }

    override fun onSendClick() {

        val byteStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect on the output.
        finalBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, byteStream)
        val pixels = byteStream.toByteArray()

        // Every send writes the same cache file name. createNewFile leaves an existing file in
        // place, and FileOutputStream truncates it, so a retry overwrites the previous image.
        val f = File(activity!!.cacheDir, "image")
        f.createNewFile()
        val fileStream = FileOutputStream(f)
        fileStream.write(pixels)
        fileStream.flush()
        fileStream.close()

        // The report always goes in the json_body form field; the image part is added only when
        // the checkbox is ticked, even though the file is written either way.
        val jsonBody = MultipartBody.Part.createFormData("json_body", reportingJson)

        var filePart:MultipartBody.Part? = null

        if (withMedia.isChecked) {
            filePart = MultipartBody.Part.createFormData(
                "image", f.name,
                RequestBody.create(MediaType.parse("image/png"), f)
            )
        }

        // The dialog blocks further sends until one of the callbacks below dismisses it.
        loadingDialog.show()
        ApiManager.report(jsonBody, filePart, object : ApiManager.ReportingCallback {

            override fun onSuccessReport(message: String) {
                Log.e("Report", message)
                loadingDialog.dismiss()
                // On success the whole report activity closes; the toast uses the activity as its
                // context.
                activity!!.finish()
                Toast.makeText(activity!!, R.string.done, Toast.LENGTH_SHORT).show()
            }

            override fun onErrorResponse(message: String, error: Throwable?) {
                Log.e("Report", message, error)
                loadingDialog.dismiss()
                // On failure the screen stays open with the same JSON and image, so the user can
                // send again.
                Toast.makeText(activity!!, R.string.send_error, Toast.LENGTH_SHORT).show()
            }

        })

    }

    /**
     * Narrows the base type so that the report flag and setOnSendClickListener can be reached; the
     * cast throws if the fragment is hosted by any other activity.
     */
    override fun getBaseActivity(): ReportBugActivity {
        return super.getBaseActivity() as ReportBugActivity
    }
}
