/*
 * Robolectric tests drive the screen that the app launches into against a local FundsServer on the
 * port of the base_url string. Each test signs in by writing preferences, opens the screen, types
 * and clicks. It then waits until the HTTP reply from the background thread comes through the main
 * looper. The server knows only customer 101, with 2500.50, and records the fund requests it
 * accepts, so the tests check both what is shown and what was sent.
 */
package com.obrirel.upimoney.activities_fundtransfers

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.*
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obrirel.upimoney.R
import java.io.*
import java.net.URL
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.FundsServer

@RunWith(RobolectricTestRunner::class)
class RequestFundsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server with no recorded
     * requests. Stopping it afterwards frees the port for the next one.
     */
    private val server = FundsServer(URL(app.getString(R.string.base_url)).port, mapOf("101" to "2500.50"))

    @After
    fun stopServer() = server.stop()

    /** Signs in as sign-in would and starts the app from its launcher intent. */
    private fun open(userType: String, cusId: String = "101"): Activity {
        // commit writes at once, so the values are present before the activity reads them. The
        // theme is a colour resource id, which the first test expects to see as black.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_type", userType)
            .putString("userModel", "{\"cus_id\":\"$cusId\"}").putInt("theme", R.color.black).commit()
        // The activity class comes from the launcher intent, and tests cast it only where they
        // need RequestFundsActivity members.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, launch).setup().get()
    }

    /**
     * Polls up to 500 times, 10 ms apart, about five seconds. Sleeping lets the server and worker
     * threads run. Idling the main looper runs the queued Handler post that delivers the reply.
     * The final assert fails the test if the condition never held.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.request(ref: String, amount: String) {
        findViewById<EditText>(R.id.etRefNumber).setText(ref)
        findViewById<EditText>(R.id.etRequestAmount).setText(amount)
        findViewById<View>(R.id.btnRequestMoney).performClick()
    }

    /**
     * Gives null while no Snackbar is shown, because the lookup finds no view.
     */
    private fun Activity.snack() = findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text

    /**
     * Checks the result dialog's message and presses its positive button. Idling runs the button's
     * handler, after which both inputs must be empty; this holds on success and on refusal alike.
     */
    private fun Activity.answerDialog(message: String) {
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", text(R.id.etRefNumber) + text(R.id.etRequestAmount))
    }

    @Test
    fun opensWithBlackStatusBarThemeAndLabelForUserType() {
        val distributor = open("distributor")
        assertEquals(Color.BLACK, distributor.window.statusBarColor)
        assertEquals(Color.BLACK, (distributor.findViewById<View>(R.id.rl_main).background as ColorDrawable).color)
        // Distributors request from MASTER and retailers from DISTRIBUTOR.
        assertEquals("Request Funds to - MASTER", distributor.text(R.id.tvRequestMoneyTo))
        assertEquals("Request Funds to - DISTRIBUTOR", open("retailer").text(R.id.tvRequestMoneyTo))
    }

    @Test
    fun backArrowClosesScreen() {
        val activity = open("retailer")
        activity.findViewById<View>(R.id.ivBackBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsWalletBalanceFromServer() {
        val activity = open("distributor")
        waitUntil { activity.text(R.id.tvHomeWalletBalance) == "₹2500.50" }
    }

    @Test
    fun unknownCustomerAndNoNetworkGetErrors() {
        // Customer 999 has no wallet, so the server answers with status false.
        val unknown = open("distributor", cusId = "999")
        waitUntil { unknown.snack() == "Unable to get Wallet Balance" }
        // From here on isNetworkAvailable gives false, so the next screen reports no connection
        // and leaves its progress bar invisible.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = open("distributor")
        val progress = offline.findViewById<View>(R.id.progress_bar)
        waitUntil { offline.snack() == "No Internet Connection" }
        assertEquals(View.INVISIBLE, progress.visibility)
        offline.request("REF1", "100")
        assertEquals("Internet Error", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, progress.visibility)
    }

    @Test
    fun fundRequestReachesServerAndOkClosesScreen() {
        val activity = open("retailer")
        activity.request("REF1", "100")
        activity.answerDialog("Fund Requested Successfully")
        // single also requires that exactly one request was accepted. Here bank is the literal
        // text "bank", and image is empty when no picture was picked.
        assertEquals(listOf("101", "distributor", "100", "bank", "REF1", ""),
            listOf("cus_id", "req_to", "amount", "bank", "ref_number", "image").map { server.requests.single()[it] })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun badInputRefusalAndOtherUserTypes() {
        val activity = open("distributor")
        val ref = activity.findViewById<EditText>(R.id.etRefNumber)
        val amount = activity.findViewById<EditText>(R.id.etRequestAmount)
        activity.request("", "")
        assertTrue(ref.hasFocus() && ref.error == "Invalid Reference Number")
        activity.request("REF1", "")
        assertTrue(amount.hasFocus() && amount.error == "Invalid Amount")
        // Zero passes the screen's checks, but the server refuses amounts that are not positive,
        // so the screen stays open.
        activity.request("REF1", "0")
        activity.answerDialog("Fund Requested Failed")
        assertFalse(activity.isFinishing)
        // For master, the progress bar ends hidden after opening and stays hidden after a request
        // click.
        val master = open("master")
        val progress = master.findViewById<View>(R.id.progress_bar)
        waitUntil { progress.visibility == View.INVISIBLE }
        master.request("REF1", "100")
        assertEquals(View.INVISIBLE, progress.visibility)
    }

    @Test
    fun pickedPictureIsSentWithNextRequest() {
        val activity = open("distributor") as RequestFundsActivity
        activity.findViewById<View>(R.id.ivUploadPaymentPic).performClick()
        // The permission answer is fed in by hand, first denied and then granted.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(READ_EXTERNAL_STORAGE, asked.requestedPermissions.single())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK + " image/*", pick.action + " " + pick.type)
        val picture = Uri.parse("content://gallery/1")
        val png = ByteArrayOutputStream()
        // A real 4 by 4 PNG gives the content resolver decodable bytes for the picked Uri.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        shadowOf(app.contentResolver).registerInputStreamSupplier(picture) { ByteArrayInputStream(png.toByteArray()) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture))
        // A later cancelled pick must keep the earlier picture for the next request.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        activity.request("REF1", "100")
        activity.answerDialog("Fund Requested Successfully")
        val image = server.requests.single()["image"]!!
        // The sent image must be non-empty and equal to the text the activity holds in
        // encodedLogo.
        assertTrue(image.isNotEmpty() && image == activity.encodedLogo)
    }
}
