// Stand-in for the com.hzy selector library, which Maven Central does not serve.
package com.hzy.selector.resolver

import android.app.Activity

object Const {
    const val CODE_REQUEST_MEDIA = 0x1001

    /** the system picker answers RESULT_OK */
    const val CODE_RESULT_MEDIA = Activity.RESULT_OK
}
