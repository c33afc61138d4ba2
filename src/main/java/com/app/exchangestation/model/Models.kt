/*
 * Data holders for server answers; a field the JSON leaves out keeps its initial value.
 */
package com.app.exchangestation.model

// Plain properties and no constructor parameters: fastjson builds these through the default constructor.

class User {
    var userId: String? = null
    var name: String? = null
    var mobile: String? = null
    var headImgSrc: String? = null
    var score: Int = 0
    var continueSign: Int = 0
    var hasSignToday: Boolean = false
    var vip: Boolean = false
    var vipName: String? = null
}

class Splash {
    var imgSrc: String? = null
    /**
     * Nullable, so a missing show time stays null instead of becoming 0.
     */
    var showTimeSecond: Long? = null
    var goToUrl: String? = null
    var innerLink: Int = 0
}

class VersionInfo {
    var code: Int = 0
    var versionName: String? = null
    var notes: String? = null
    var downloadUrl: String? = null
}

class SignRecord {
    /**
     * Starts as an empty list, so a record with no days reads as empty, not null.
     */
    var days: List<String> = emptyList()
}
