/*
 * Shows a blank layout, reports RESULT_OK to the caller and closes at once, without reading the
 * incoming intent or doing any other work.
 */
package com.telravio.directcontrol.afw

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.telravio.mdm.samsung.R

class AdminPolicyComplianceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.blanklayout)

        setResult(Activity.RESULT_OK)
        finish()
    }
}
