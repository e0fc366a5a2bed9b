/*
 * Answers a provisioning-mode request by choosing fully managed device mode, or managed profile
 * mode when the caller's allowed list leaves out fully managed but includes managed profile. It
 * then returns that choice in a RESULT_OK intent and finishes right away.
 */
package com.telravio.directcontrol.afw

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.log.LogUtil
import com.telravio.mdm.samsung.R

class ProvisioningModeActivity : AppCompatActivity() {
    private var tag : String = "ProvisioningModeActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.blanklayout)
        val intent = this.intent
        var provisioningMode = DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
        var allowedProvisioningModes = intent.getIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES)
        // A missing allowed-modes extra makes both checks fail, so the fully managed default is
        // kept. The default is also kept when neither mode is in the list.
        if ( allowedProvisioningModes?.contains(provisioningMode) != true ) {
            if ( allowedProvisioningModes?.contains(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE) == true ) {
                provisioningMode = DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE
            }
        }
        LogUtil.info(tag, "provisioningMode : $provisioningMode")

        val resultIntent = Intent()
        resultIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, provisioningMode)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
