/*
 * Runs one screen that pairs a male and a female entry, each chosen from a spinner, and shows the
 * matching records in a dialog. Both spinners list records read from initial.json. On calculate,
 * the two selected ids are joined into a key, and that key is prefix-matched against records read
 * from values.json. A press counter kept in shared preferences sends presses through an
 * interstitial ad once the stored count reaches five and an ad has loaded, and the result then
 * waits for the ad to close. The two picked dates are only displayed, and the screen also asks
 * Play for app updates when it is created and when it resumes.
 */
package com.welnorel.gunmilan

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Male date label. It is null until onCreate binds it, then shows today and later each date
     * picked for it.
     */
    var tvMaleDate: TextView? = null
    /**
     * Id of the male spinner's selection, with a leading "9" for some ids. It stays empty until
     * the male spinner reports a selection.
     */
    var maleVal = ""
    var tvFemaleDate: TextView? = null
    /**
     * Id of the female spinner's selection, appended after maleVal to form the lookup key.
     */
    var femaleVal = ""
    /**
     * Last lookup key, maleVal followed by femaleVal, rebuilt on every calculate press and in
     * showResult.
     */
    var finalVal = ""
    /**
     * Name of the private preferences file that holds the press counter under the key "count".
     */
    private val sharedPrefFile = "gm"

    lateinit var mAdView: AdView
    lateinit var mInterstitialAd: InterstitialAd
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Created on first use, which is the checkForAppUpdate call in onCreate, and reused by
     * onResume.
     */
    internal val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(this)
    }

    /**
     * Asks Play for update info and starts the update flow only when an update is available and
     * the immediate type is allowed. The outcome comes back to onActivityResult under
     * APP_UPDATE_REQUEST_CODE.
     */
    private fun checkForAppUpdate() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { info ->

            val isUpdateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE

            if (isUpdateAvailable){
                try {
                    val isUpdateAllowed = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    // The type is either IMMEDIATE or null, so a disallowed immediate update
                    // leaves it null and the let block below starts nothing.
                    val appUpdateType =
                        if (isUpdateAllowed) AppUpdateType.IMMEDIATE else null
                    if (appUpdateType != null && appUpdateType == AppUpdateType.FLEXIBLE) {
                        appUpdateManager.registerListener(appUpdatedListener)
                    }
                    appUpdateType?.let {
                        appUpdateManager.startUpdateFlowForResult(
                                info,
                                it,
                                this,
                                APP_UPDATE_REQUEST_CODE)
                    }
                }
                catch (e: IntentSender.SendIntentException) {
                    // A failed launch of the update flow is only printed, and the app carries on
                    // without updating.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returns the stored press count, or 0 when nothing has been saved yet.
     */
    private fun getCount(): Int {
        val count = sharedPreferences.getInt("count", 0)
        return if (count == 0) {
            0
        } else{
            count
        }
    }

    /**
     * When registered, it finishes the install as soon as a downloaded state arrives and only logs
     * other states in debug builds.
     */
    private val appUpdatedListener: InstallStateUpdatedListener by lazy {
        object : InstallStateUpdatedListener {
            override fun onStateUpdate(installState: InstallState) {
                when {
                    installState.installStatus() == InstallStatus.DOWNLOADED -> {
                        completeUpdate()
                    }
                    installState.installStatus() == InstallStatus.INSTALLED -> {
                        if (BuildConfig.DEBUG) Log.i("APP_UPDATE", "CANCELED")
                    }
                    else -> {
                        if (BuildConfig.DEBUG) Log.i("APP_UPDATE", installState.installStatus().toString())
                    }
                }
            }
        }
    }

    /**
     * Hands a downloaded update to Play for installation; it is called from the install listener
     * and from onResume.
     */
    internal fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    /**
     * Puts the counter back to 0 after an interstitial closes, so the next presses show results
     * directly again.
     */
    private fun resetCount(){
        val editor = sharedPreferences.edit()
        editor.putInt("count", 0)
        editor.apply()
        editor.commit()
    }

    /**
     * Stores count as the new press counter; callers pass the value read by getCount plus one.
     */
    private fun saveCount(count: Int){
        val editor = sharedPreferences.edit()
        editor.putInt("count", count)
        editor.apply()
        editor.commit()
    }

    //Calendar variable to get today's date
    var cal = Calendar.getInstance()
    /**
     * Inflates the result layout, shows it, then fills in the value, both signs and the
     * description, each of the last three prefixed with its string resource label. Because of
     * string concatenation, a null argument appears as the text "null" in those three fields.
     */
    private fun showDialog(value: String?, mSign: String?, fSign: String?, desc: String?) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.result_dialog, null)
        val mBuilder = AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle("")
        // show() both builds and displays the dialog, returning the instance that the dismiss
        // button closes.
        val mAlertDialog = mBuilder.show()
        val tvValue = dialogView.findViewById<TextView>(R.id.tv_value)
        tvValue.text = value
        val tvMaleSign = dialogView.findViewById<TextView>(R.id.tv_male)
        tvMaleSign.text = resources.getString(R.string.male_sign) + " " + mSign
        val tvFemaleSign = dialogView.findViewById<TextView>(R.id.tv_female)
        tvFemaleSign.text = resources.getString(R.string.female_sign) + " " + fSign
        val tvMatchDesc = dialogView.findViewById<TextView>(R.id.tv_details)
        tvMatchDesc.text = resources.getString(R.string.details) + " " + desc
        val dismissButton = dialogView.findViewById<AppCompatButton>(R.id.btnDismiss)
        dismissButton.setOnClickListener { mAlertDialog.dismiss() }
    }

    /**
     * Shows the info dialog, whose review button closes it and opens this app's store page.
     */
    private fun showInfoDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.info_dialog, null)
        val mBuilder = AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle("")
        val mAlertDialog = mBuilder.show()
        val dismissButton = dialogView.findViewById<AppCompatButton>(R.id.btnDismiss)
        dismissButton.setOnClickListener { mAlertDialog.dismiss() }

        val btnReview = dialogView.findViewById<AppCompatButton>(R.id.btnReview)
        btnReview.setOnClickListener {
            mAlertDialog.dismiss()
            // The market scheme needs an installed store app. When no activity handles it, the
            // catch opens the same page by web URL instead.
            val uri = Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // These flags keep the store page out of this screen's history and open it as a
            // separate document task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
            }

        }
    }

    //Function to update the textview with today's date
    internal fun updateFemaleDate() {
        val myFormat = "dd-MM-yyyy" // mention the format you need
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        // Picking 5 March 2001 arrives as month index 2 and is shown as 05-03-2001.
        tvFemaleDate!!.text = sdf.format(cal.time)

        // Both sides share this one Calendar, so resetting it makes each picker open on today
        // rather than on the last date chosen for either side.
        cal = Calendar.getInstance()
    }

    internal fun updateMaleDate() {
        val myFormat = "dd-MM-yyyy" // mention the format you need
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        // Uses the same format as the female date, so both labels read day-month-year.
        tvMaleDate!!.text = sdf.format(cal.time)

        cal = Calendar.getInstance()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any non-OK result for the update request only shows a toast, including the user backing
        // out. The next launch checks again.
        if ((requestCode == APP_UPDATE_REQUEST_CODE) && (resultCode != RESULT_OK)) {
            Toast.makeText(this, "App Update failed, please try again on the next app launch.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Blanks the toolbar title.
        supportActionBar!!.title = ""

        // This only starts the update check; its result arrives through the success listener after
        // onCreate carries on.
        checkForAppUpdate()
        // Must be assigned before any calculate press, since getCount and saveCount read it.
        sharedPreferences = getSharedPreferences(sharedPrefFile, MODE_PRIVATE)

        val appId = getString(R.string.app_id)
        MobileAds.initialize(this, appId)
        val bannerAdView = AdView(this)
        bannerAdView.adSize = AdSize.BANNER
        bannerAdView.adUnitId = getString(R.string.banner_id)
        MobileAds.initialize(this) {}

        //Ad banner
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        // The banner in the layout loads one ad at start; the empty listener set below adds no
        // handling.
        mAdView.loadAd(adRequest)

        //Ad Interstitial
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interestitial_id)
        // The first interstitial is requested here, and onAdClosed requests each later one.
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        tvMaleDate = findViewById(R.id.tv_male_date)
        tvFemaleDate = findViewById(R.id.tv_female_date)

        // Both labels start at today's date. API 26 and up use java.time, and older versions use
        // SimpleDateFormat with the default locale.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
            tvMaleDate!!.text = date
            tvFemaleDate!!.text = date
        } else {
            val date: Date = Date()
            val formatter = SimpleDateFormat("dd-MM-yyyy")
            val formatedDate: String = formatter.format(date)
            tvMaleDate!!.text = formatedDate
            tvFemaleDate!!.text = formatedDate
        }

        //Initial list for spinner display name
        val readInitialJsonData = applicationContext.assets.open("initial.json").bufferedReader().use { it.readText() }
        //Values list for Int and code display
        val readValuesJsonData = applicationContext.assets.open("values.json").bufferedReader().use { it.readText() }

        // Each JSON file is read whole and parsed into a list of records. A missing asset or
        // malformed JSON throws here and stops onCreate.
        val gsonInitialsList = Gson().fromJson(readInitialJsonData, Array<Initials>::class.java).toList()

        val gsonValuesList = Gson().fromJson(readValuesJsonData, Array<Values>::class.java).toList()

        val maleSpinner = findViewById<Spinner>(R.id.spn_male)
        val femaleSpinner = findViewById<Spinner>(R.id.spn_female)
        val btnCalculate = findViewById<Button>(R.id.btnCalculate)

        // One adapter feeds both spinners, so both list the same records in the same order, and a
        // position indexes gsonInitialsList for either spinner.
        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, gsonInitialsList)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        maleSpinner.adapter = dataAdapter
        femaleSpinner.adapter = dataAdapter

        maleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                //There is nothing here now
            }

            // Ids whose first two characters are both among 1, 2 and 3 gain a leading "9". For
            // example, an id starting "21" becomes "921…", while one starting "14" is kept as is.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                //set the value when item is selected.
                maleVal = if (gsonInitialsList[position].id.startsWith("11") || gsonInitialsList[position].id.startsWith("12") || gsonInitialsList[position].id.startsWith("13")
                        || gsonInitialsList[position].id.startsWith("21") || gsonInitialsList[position].id.startsWith("22") || gsonInitialsList[position].id.startsWith("23")
                        || gsonInitialsList[position].id.startsWith("31") || gsonInitialsList[position].id.startsWith("32") || gsonInitialsList[position].id.startsWith("33")){
                    "9" + gsonInitialsList[position].id
                } else {
                    gsonInitialsList[position].id
                }

            }
        }


        femaleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                //There is nothing here now
            }

            // The female id is used unchanged, so only the male side ever gets a prefix.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                //set the value when item is selected.
                femaleVal = gsonInitialsList[position].id

            }
        }

        // Opens a date picker at cal's current date, which is today because cal is reset after
        // each pick. Choosing a date writes it into cal and shows it on the male label.
        tvMaleDate!!.setOnClickListener {
            //create an OnDateSetListener object for Male
            val dateSetListenerMale = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateMaleDate()
            }
            val dialog: Dialog = DatePickerDialog(this, dateSetListenerMale,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH))
            dialog.show()
        }

        // Same flow as the male label, but the chosen date goes to the female label.
        tvFemaleDate!!.setOnClickListener {
            //create an OnDateSetListener object for FeMale
            val dateSetListenerFemale = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateFemaleDate()
            }
            val dialog: Dialog = DatePickerDialog(this, dateSetListenerFemale,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH))
            dialog.show()
        }

        btnCalculate.setOnClickListener {
            // From the press where the stored count is 5, the interstitial is shown once it has
            // loaded, and the result waits for onAdClosed, which resets the count to 0. Until the
            // ad has loaded, the result is shown at once and the count goes up as usual.
            if(getCount() >= 5){
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                    //reset the count when the ad is completed in future showResult method
                } else {
                    // With a stored 5 and no loaded ad, this saves 6 and shows the result at once.
                    // The count keeps rising until an ad has loaded and is shown.
                    saveCount(getCount()+1)
                    // The key is the male id followed by the female id. Every Values record whose
                    // id begins with the key opens its own dialog, so several matches stack
                    // several dialogs and no match shows nothing.
                    finalVal = maleVal + femaleVal
                    for (item in gsonValuesList) {
                        if (item.id!!.startsWith(finalVal)) {
                            showDialog(item.value, item.mSign, item.fSign, item.desc)
                        }
                    }
                }
            } else {
                // Below five, the press is counted and the result shown at once. A stored 4
                // becomes 5, so the next press is the first to check for a loaded ad.
                saveCount(getCount() + 1)
                finalVal = maleVal + femaleVal
                for (item in gsonValuesList) {
                    if (item.id!!.startsWith(finalVal)) {
                        showDialog(item.value, item.mSign, item.fSign, item.desc)
                    }
                }
            }

        }

        // Local helper used only by onAdClosed to show the result held back while the ad was on
        // screen.
        fun showResult(){
            finalVal = maleVal + femaleVal
            for (item in gsonValuesList) {
                if (item.id!!.startsWith(finalVal)) {
                    showDialog(item.value, item.mSign, item.fSign, item.desc)
                }
            }
        }

        mAdView.adListener = object : AdListener() {
        }
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            // A failed load, in onCreate or after a close, is tied to no calculate press, so it
            // shows nothing. The next press shows its result at once, as no ad has loaded.
            override fun onAdFailedToLoad(adError: LoadAdError) {
            }

            override fun onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            override fun onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                // The next interstitial has already been requested just above. Resetting to 0
                // starts a new run of direct results before the next ad.
                resetCount()
                // Shows the result that the press displaying this ad did not show.
                showResult()
            }
        }
    }

    //Menu functions
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds the info item that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    //Details on clicking the option from menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the info item is handled here; any other item goes to the default handling.
        return when (item.itemId) {
            R.id.action_info -> {
                showInfoDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // On every return to the screen, this installs an update that Play reports as downloaded.
        // It also reopens an immediate update flow that is already in progress, so a user who left
        // the update screen is sent back to it.
        appUpdateManager
                .appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->

                    //CHECK THIS if AppUpdateType.FLEXIBLE, otherwise you can skip
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED){
                        completeUpdate()
                    }

                    try {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    this,
                                    APP_UPDATE_REQUEST_CODE)
                        }
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                }
    }

    companion object {
        /**
         * Request code used by both update flows and matched in onActivityResult.
         */
        const val APP_UPDATE_REQUEST_CODE = 1991
    }
}
