/*
 * Lets a distributor or retailer ask the account above it for wallet funds by showing the current
 * balance, collecting an amount, a reference number and an optional payment picture, and
 * submitting them. On creation it reads the saved user JSON, starts a balance request, and picks
 * the request target from the stored user type. Picking a picture goes through the storage
 * permission, then the gallery; the result is turned into encodedLogo, which the submit button
 * sends. Every network reply arrives in onAPICallCompleteListner, which branches on the flag
 * string handed to AppApiCalls and reads a JSON "status".
 */
package com.obrirel.upimoney.activities_fundtransfers

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.obrirel.rechargemaster.utils.ImageUtil
import com.obrirel.upimoney.R
import com.obrirel.upimoney.models.UserDayBookModel
import com.obrirel.upimoney.models.UserModel
import com.obrirel.upimoney.network_calls.AppApiCalls
import com.obrirel.upimoney.utils.AppCommonMethods
import com.obrirel.upimoney.utils.AppPrefs

import kotlinx.android.synthetic.main.activity_request_funds.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself as the AppApiCalls listener, so each request created here reports back to
 * onAPICallCompleteListner with its own flag.
 */
class RequestFundsActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    lateinit var userModel: UserModel
    lateinit var userDayBook: UserDayBookModel
    /**
     * Flag strings tag each AppApiCalls request; the callback compares against these same values
     * to know which reply it got.
     */
    private val FUNDREQUEST = "FUNDREQUEST"
    private val CHECKSAMEFUNDREQ = "CHECKSAMEFUNDREQ"
    private val GET_BALANCE = "GET_BALANCE"
    /**
     * Stays empty unless onCreate recognises the stored user type, and the submit button does
     * nothing while it is empty.
     */
    var req_to = ""
    /**
     * Empty until a gallery picture is picked; an empty value is sent as the image when no picture
     * was chosen.
     */
    var encodedLogo = ""
    companion object {
        //image pick code
        private var IMAGE_PICK_CODE = 1000;
        //Permission code
        private var PERMISSION_CODE = 1001;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On M and above the status bar is painted black; on Lollipop to L-MR1 it only asks for
        // light status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.black, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_request_funds)
        // The stored "theme" int is used directly as a drawable or color resource for the root
        // layout.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this))
        //setting custom toolbar
        custToolbar.let { toolbar ->
            toolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener {
                onBackPressed()
            }
        }
        // Must run before getWalletBalance and before any submit, because both read
        // userModel.cus_id and the field is lateinit.
        userModel =
            Gson().fromJson(AppPrefs.getStringPref("userModel", this), UserModel::class.java)
        getWalletBalance(userModel.cus_id)
        // A "distributor" requests from "master", a "retailer" from "distributor"; any other user
        // type leaves req_to empty.
        if (AppPrefs.getStringPref("user_type", this) == "distributor") {
            tvRequestMoneyTo.setText("Request Funds to - " + "Master".toUpperCase())
            req_to = "master"
        } else if (AppPrefs.getStringPref("user_type", this) == "retailer") {
            tvRequestMoneyTo.setText("Request Funds to - " + "Distributor".toUpperCase())
            req_to = "distributor"
        }


        btnRequestMoney.setOnClickListener {
            // Checks run in order and stop at the first failure, so only one field gets an error
            // at a time. Only emptiness is checked, not whether the amount is a number.
            if (req_to.length == 0) {

            } else if (etRefNumber.text.toString().length == 0) {
                etRefNumber.requestFocus()
                etRefNumber.setError("Invalid Reference Number")
            } else if (etRequestAmount.text.toString().length == 0) {
                etRequestAmount.requestFocus()
                etRequestAmount.setError("Invalid Amount")
            } else {
                // The payment mode is always sent as "bank"; encodedLogo is whatever the last
                // gallery pick produced, or empty.
                fundReqeuest(
                    userModel.cus_id,
                    req_to,
                    etRequestAmount.text.toString(),
                    "bank",
                    etRefNumber.text.toString(),
                    encodedLogo
                )
            }

        }
        ivUploadPaymentPic.setOnClickListener {
            //check runtime permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The permission is asked only when denied; the gallery then opens from
                // onRequestPermissionsResult once it is granted.
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    //permission denied
                    val permissions =
                        arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE);
                    //show popup to request runtime permission
                    requestPermissions(permissions, PERMISSION_CODE);
                } else {
                    //permission already granted
                    pickImageFromGallery();
                }
            } else {
                //system OS is < Marshmallow
                pickImageFromGallery();
            }
        }
    }

    private fun checkIfSameFundTransfer(cus_id: String, to_id: String, amount: String) {
        if (AppCommonMethods(this).isNetworkAvailable()) {
            // The reply comes back under CHECKSAMEFUNDREQ, and a true status shows a "Same
            // Recharge" snackbar.
            AppApiCalls(this, CHECKSAMEFUNDREQ, this).checkIfSameFundTransfer(
                cus_id,
                to_id,
                amount
            )
        } else {
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getWalletBalance(cus_id: String) {
        if (AppCommonMethods(this).isNetworkAvailable()) {
            // The progress bar is shown only when a request is actually sent; the GET_BALANCE
            // branch of the callback hides it again.
            progress_bar.visibility = View.VISIBLE
            AppApiCalls(this, GET_BALANCE, this).getWalletBalance(cus_id)
        } else {
            AppCommonMethods.onSNACK(rl_main, "No Internet Connection")
        }
    }

    private fun fundReqeuest(
        cus_id: String,
        req_to: String,
        amount: String,
        bank: String,
        refrenceNumber: String,
        imageString: String
    ) {
        if (AppCommonMethods(this).isNetworkAvailable()) {
            // Offline, only a toast is shown and the progress bar stays hidden.
            progress_bar.visibility = View.VISIBLE
            AppApiCalls(this, FUNDREQUEST, this).fundRequestApi(
                cus_id,
                req_to,
                amount,
                bank,
                refrenceNumber,
                imageString
            )
        } else {
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The flag picks the branch; a null flag matches none of them. In every branch result must be
     * non-null, because !! throws otherwise, and it must parse as a JSON object that has "status".
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {
        if (flag.equals(CHECKSAMEFUNDREQ)) {
            Log.e("CHECKSAMEFUNDREQ", result!!)
            val obj = JSONObject(result)
            val status = obj.getString("status")
            Log.e("status", status)
            // contains is a substring test, so any status text holding "true" counts as success.
            if (status.contains("true")) {

                progress_bar.visibility = View.INVISIBLE
                AppCommonMethods.onSNACK(rl_main, "Same Recharge")
            } else {
                progress_bar.visibility = View.INVISIBLE
            }
        }
        if (flag.equals(FUNDREQUEST)) {
            Log.e("RECHARGE_API", result!!)
            val obj = JSONObject(result)
            val status = obj.getString("status")
            Log.e("status", status)
            // A true status opens the success dialog, which leaves the screen; any other status
            // opens the failure dialog, which keeps the form.
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE

                showSuccessRechargeDialog()
            } else {
                progress_bar.visibility = View.INVISIBLE
                showFailedRechargeDialog()
            }
        }
        if (flag.equals(GET_BALANCE)) {
            Log.e("GET_BALANCE", result!!)
            val obj = JSONObject(result)
            val status = obj.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {

                progress_bar.visibility = View.INVISIBLE
                val data: JSONArray = obj.getJSONArray("result")
                // Each element overwrites the balance text, so the last one wins: elements with
                // txn_clbal 100 and 250 show "₹250". An empty array leaves the old text.
                for (i in 0 until data.length()) {
                    val userobj: JSONObject = data.getJSONObject(i)
                    val txn_clbal = userobj.getString("txn_clbal")
                    Log.e("txn_clbal ", txn_clbal)
                    tvHomeWalletBalance.setText("₹" + txn_clbal)
                }


            } else {
                progress_bar.visibility = View.INVISIBLE
                AppCommonMethods.onSNACK(rl_main, "Unable to get Wallet Balance")
            }
        }
    }


    /**
     * Cannot be cancelled; OK clears both inputs, closes the dialog and leaves the screen through
     * onBackPressed.
     */
    private fun showSuccessRechargeDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Request Status")
        builder.setMessage("Fund Requested Successfully")
        builder.setCancelable(false)
        builder.setPositiveButton(
            "OK",
            DialogInterface.OnClickListener { dialog, id ->
                etRequestAmount.setText("")
                etRefNumber.setText("")
                dialog.cancel()
                onBackPressed()
            })
        val alert: AlertDialog = builder.create()
        alert.show()
    }


    /**
     * Also cannot be cancelled, but OK only clears the inputs and keeps the user here to try
     * again.
     */
    private fun showFailedRechargeDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Request Status")
        builder.setMessage(
            "Fund Requested Failed"
        )
        builder.setCancelable(false)
        builder.setPositiveButton(
            "OK",
            DialogInterface.OnClickListener { dialog, id ->
                etRequestAmount.setText("")
                etRefNumber.setText("")
                dialog.cancel()
            })
        val alert: AlertDialog = builder.create()
        alert.show()
    }


    /**
     * The result comes back to onActivityResult under IMAGE_PICK_CODE.
     */
    private fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK);
        intent.type = "image/*";
        startActivityForResult(intent, IMAGE_PICK_CODE);
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_CODE -> {
                // An empty grantResults array, which happens when the request is interrupted, is
                // handled the same as a denial.
                if (grantResults.size > 0 && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                    pickImageFromGallery();
                } else {
                    //permission denied
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT)
                        .show();
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a result for another request code, leaves the preview and
        // encodedLogo unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            ivUploadPaymentPic.setImageURI(data?.data)
            // The picked URI is loaded as a full bitmap through the content resolver for encoding;
            // the preview above uses the same URI.
            val currentImageSelected = MediaStore.Images.Media.getBitmap(
                contentResolver,
                data?.data
            )
            // Overwrites any earlier pick, so only the most recent picture goes with the next fund
            // request.
            encodedLogo = ImageUtil.convert(currentImageSelected)
        }
    }
}
