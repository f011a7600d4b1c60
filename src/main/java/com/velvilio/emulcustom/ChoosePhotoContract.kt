/*
 * Wraps an ACTION_PICK request for any image type as an activity-result contract; the picked
 * item's Uri comes back, or null when the result carries no intent data.
 */
package com.velvilio.emulcustom

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

class ChoosePhotoContract : ActivityResultContract<Unit, Uri?>() {

    override fun createIntent(context: Context, input: Unit): Intent {
        return Intent(Intent.ACTION_PICK).setType("image/*")
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
        return intent?.data
    }

}
