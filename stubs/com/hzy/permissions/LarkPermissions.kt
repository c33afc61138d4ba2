// Stand-in for the com.hzy permissions library, which Maven Central does not serve.
package com.hzy.permissions

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object LarkPermissions {
    interface PermissionCallback {
        fun granted()

        fun denied()

        /** a permission was denied and may no longer be asked for */
        fun goSettings()
    }

    fun requestPermission(activity: FragmentActivity, callback: PermissionCallback, vararg permissions: String) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callback.granted()
            return
        }
        val fragment = RequestFragment()
        fragment.callback = callback
        fragment.permissions = arrayOf(*permissions)
        activity.supportFragmentManager.beginTransaction().add(fragment, "LarkPermissions").commitNow()
    }

    /** asks for the permissions and answers the callback from the result */
    class RequestFragment : Fragment() {
        lateinit var callback: PermissionCallback
        lateinit var permissions: Array<String>

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(permissions, 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val denied = permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }
            when {
                denied.isEmpty() -> callback.granted()
                denied.any { !shouldShowRequestPermissionRationale(it) } -> callback.goSettings()
                else -> callback.denied()
            }
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
