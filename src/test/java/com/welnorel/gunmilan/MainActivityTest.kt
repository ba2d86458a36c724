/*
 * Drives MainActivity under Robolectric and checks what a user sees: the starting dates and
 * spinner lists, the date pickers, the result dialog with its press counter, when the interstitial
 * shows, the info and review dialog, and the update flow. Each test builds the activity through
 * launch or its own controller, then calls idle to run whatever the main looper has queued before
 * asserting. launch can put a FakeAppUpdateManager in place before setup, so the update check made
 * during setup reaches the fake. Press counts are read straight from shared preferences, and
 * dialogs are found through ShadowDialog.
 */
package com.welnorel.gunmilan

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Uses the same dd-MM-yyyy pattern as the date fields, so 5 March 1990 reads "05-03-1990".
     */
    private val today = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts MainActivity as the host does, with [updates] in place of Play's update manager when given. */
    private fun launch(updates: ((Context) -> FakeAppUpdateManager)? = null): MainActivity {
        // The field is replaced after the activity object exists but before setup, because setup
        // is what first reads the update manager.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        if (updates != null) {
            // A by lazy property keeps its Lazy in this private field, and lazyOf gives one that
            // already holds the fake, so the first read returns it.
            MainActivity::class.java.getDeclaredField("appUpdateManager\$delegate")
                .apply { isAccessible = true }.set(activity, lazyOf(updates(activity)))
        }
        controller.setup()
        idle()
        return activity
    }

    /**
     * A missing key gives -1, which keeps "never counted" apart from a stored 0.
     */
    private fun count(activity: MainActivity) =
        activity.getSharedPreferences("gm", Context.MODE_PRIVATE).getInt("count", -1)

    private fun calculate(activity: MainActivity) {
        activity.findViewById<View>(R.id.btnCalculate).performClick()
        idle()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTodayTheInitialsAndTheInfoItem() {
        val activity = launch()
        assertEquals(today, text(activity.window.decorView, R.id.tv_male_date))
        assertEquals(today, text(activity.window.decorView, R.id.tv_female_date))
        // The expected names come from initial.json itself, so the loop checks both spinners list
        // every entry in file order, via Initials.toString.
        val names = Gson().fromJson(activity.assets.open("initial.json").reader(), Array<Initials>::class.java)
            .map { it.name }
        for (spinner in listOf(R.id.spn_male, R.id.spn_female).map { activity.findViewById<Spinner>(it) }) {
            assertEquals(names, (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() })
        }
        // Twelve entries means positions 0 to 11 are valid; the calculate test selects 11, the
        // last.
        assertEquals(12, names.size)
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_info))
    }

    @Test
    fun datePickersOpenOnTodayAndShowTheChosenDate() {
        val activity = launch()
        for ((field, chosen) in listOf(R.id.tv_male_date to "05-03-1990", R.id.tv_female_date to "21-11-1992")) {
            activity.findViewById<View>(field).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePicker months run from 0, so one is added; month index 2 with day 5 formats as
            // "05-03-1990".
            assertEquals(today, "%02d-%02d-%d".format(picker.datePicker.dayOfMonth, picker.datePicker.month + 1, picker.datePicker.year))
            val (day, month, year) = chosen.split("-").map { it.toInt() }
            // "05-03-1990" splits into 5, 3 and 1990 and is passed as (1990, 2, 5).
            picker.updateDate(year, month - 1, day)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(chosen, text(activity.window.decorView, field))
        }
    }

    @Test
    fun calculateShowsOneResultForThePrefixedMaleCodeAndCountsThePressAlsoAfterRotation() {
        // The controller is kept so the same activity can be recreated further down.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<Spinner>(R.id.spn_male).setSelection(11)
        controller.get().findViewById<Spinner>(R.id.spn_female).setSelection(2)
        idle()
        calculate(controller.get())
        // single() fails on zero or several dialogs, so the press must open exactly the result
        // dialog and no interstitial.
        val dialog = ShadowDialog.getShownDialogs().single()
        val view = dialog.window!!.decorView
        assertEquals("9/15", text(view, R.id.tv_value))
        assertEquals("Male sign: Pisces", text(view, R.id.tv_male))
        assertEquals("Female sign: Gemini", text(view, R.id.tv_female))
        assertEquals("Details: Good match", text(view, R.id.tv_details))
        // The first press on a fresh install stores 1.
        assertEquals(1, count(controller.get()))
        view.findViewById<View>(R.id.btnDismiss).performClick()
        assertFalse(dialog.isShowing)

        // Recreation restores the selections, and the spinners report them before their views exist.
        controller.recreate()
        idle()
        calculate(controller.get())
        // The dismissed dialog stays in ShadowDialog's shown list, so the latest one is read.
        assertEquals("9/15", text(ShadowDialog.getLatestDialog().window!!.decorView, R.id.tv_value))
    }

    @Test
    fun fifthPressShowsTheInterstitialFirstAndWithoutAnAdTheResultShowsAtOnceUntilOneLoads() {
        val activity = launch()
        // commit writes before returning, so the press below reads 5.
        activity.sharedPreferences.edit().putInt("count", 5).commit()
        calculate(activity)
        // On the fifth press the counter goes back to 0.
        assertEquals(0, count(activity))
        // The stub's show clears isLoaded, so this passes only if a new ad was loaded after the
        // shown one closed.
        assertTrue(activity.mInterstitialAd.isLoaded)
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // A failed load belongs to no press and shows nothing.
        activity.mInterstitialAd.adListener.onAdFailedToLoad(LoadAdError())
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        activity.sharedPreferences.edit().putInt("count", 5).commit()
        // A never-loaded ad with the old listener, so the next press finds no ad ready.
        activity.mInterstitialAd = InterstitialAd(activity).apply { adListener = activity.mInterstitialAd.adListener }
        calculate(activity)
        // Without a loaded ad the counter does not reset but goes on from 5 to 6, and the result
        // opens at once.
        assertEquals(6, count(activity))
        assertEquals(2, ShadowDialog.getShownDialogs().size)

        activity.mInterstitialAd.loadAd(AdRequest.Builder().build())
        calculate(activity)
        // At 6, past five, the now-loaded ad still shows and the counter returns to 0.
        assertEquals(0, count(activity))
        assertEquals(3, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun infoDismissesAndReviewOpensTheStoreOrElseTheWebPage() {
        val activity = launch()
        // Opens the info dialog anew each time, since pressing review closes it.
        fun review(): Intent {
            shadowOf(activity).clickMenuItem(R.id.action_info)
            val dialog = ShadowDialog.getLatestDialog()
            dialog.window!!.decorView.findViewById<View>(R.id.btnReview).performClick()
            assertFalse(dialog.isShowing)
            // Takes the oldest intent the activity started.
            return shadowOf(activity).nextStartedActivity
        }
        shadowOf(activity).clickMenuItem(R.id.action_info)
        val info = ShadowDialog.getLatestDialog()
        info.window!!.decorView.findViewById<View>(R.id.btnDismiss).performClick()
        assertFalse(info.isShowing)

        // Robolectric does not by default check that an intent resolves, so the market link
        // starts.
        assertEquals("market://details?id=com.welnorel.gunmilan", review().data.toString())

        val web = "http://play.google.com/store/apps/details?id=com.welnorel.gunmilan"
        // With checking on, starting an intent no activity resolves throws
        // ActivityNotFoundException; only the web URL is registered below, so the market link
        // fails and the web page must open.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertEquals(web, review().data.toString())
    }

    @Test
    fun updateStartsOnlyTheImmediateFlowAndAFailedResultShowsAToast() {
        var manager: FakeAppUpdateManager? = null
        // An update is offered with version code 2 and allows only the immediate type, and the
        // immediate flow opens.
        launch { FakeAppUpdateManager(it).apply { setUpdateAvailable(2, AppUpdateType.IMMEDIATE); manager = this } }
        assertTrue(manager!!.isImmediateFlowVisible)

        val activity = launch { FakeAppUpdateManager(it).apply { setUpdateAvailable(2, AppUpdateType.FLEXIBLE); manager = this } }
        // An update allowing only the flexible type opens neither the immediate flow nor the
        // flexible confirmation.
        assertFalse(manager!!.isImmediateFlowVisible)
        assertFalse(manager!!.isConfirmationDialogVisible)

        // Result code 0 equals Activity.RESULT_CANCELED.
        shadowOf(activity).callOnActivityResult(MainActivity.APP_UPDATE_REQUEST_CODE, 0, null)
        assertEquals("App Update failed, please try again on the next app launch.", ShadowToast.getTextOfLatestToast())
    }
}
