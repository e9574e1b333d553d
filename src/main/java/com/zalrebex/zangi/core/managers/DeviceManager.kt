/*
 * Classifies the running Android device by reading android.os.Build fields and matching lowercased
 * prefixes, substrings or exact values against known brand, model and device codes. Per-device
 * flags such as isLGV20 or isGalaxyTabA7 build on brand checks, and behaviour flags such as
 * isDeviceWithBadFrontCamera, isAGCSupported and isSetModeAllowed are simple ORs over those. Each
 * property is computed again on every read, and nothing is cached. Only defaultDisplay and
 * isHuaweiTablet touch app state, through MainApplication.getMainContext().
 */
package com.zalrebex.zangi.core.managers

import android.content.Context
import android.os.Build
import android.view.Display
import android.view.WindowManager

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.ImageFileUtils

import java.util.Locale

object DeviceManager {
    val brand: String
        get() = Build.BRAND.lowercase(Locale.getDefault())

    /**
     * Looks up the window service on the application context on each read and casts it to
     * WindowManager.
     */
    val defaultDisplay: Display
        get() = (MainApplication.getMainContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    val device: String
        get() = Build.DEVICE.lowercase(Locale.getDefault())

    /**
     * Lowercases with Locale.ENGLISH, unlike the other properties, which use the default locale,
     * so the checks built on model (isLGg5, isLeeco1S, isSMGGalaxyTabE and parts of
     * isSMGGalaxyCorePrime) do not depend on the user's locale; "SM-T560" becomes "sm-t560".
     */
    val model: String
        get() = Build.MODEL.lowercase(Locale.ENGLISH)

    /**
     * Joins the lowercased model and the API level with a space, for example "sm-g355h 19", and
     * falls back to "android-generic" if building the string throws.
     */
    val modelSDKString: String
        get() = try {
            model + " " + Build.VERSION.SDK_INT
        } catch (e: Exception) {
            e.printStackTrace()
            "android-generic"
        }

    // SDK Version
    val sDKVersion: Int
        get() = Build.VERSION.SDK_INT

    /**
     * True for Samsung or HTC, both decided from Build.MODEL prefixes.
     */
    val isAGCSupported: Boolean
        get() {
            var result = false
            if (isSamsung || isHTC) {
                result = true
            }
            return result
        }

    val isAsus: Boolean
        get() {
            var result = false
            // Checks Build.MODEL, not Build.DEVICE, unlike isAsusT00j below, which looks for
            // "asus_t00j" anywhere in device.
            if (Build.MODEL.lowercase(Locale.getDefault()).startsWith("asus")) {
                result = true
            }
            return result
        }

    val isAsusT00j: Boolean
        get() {
            var result = false
            if (device.contains("asus_t00j")) {
                result = true
            }
            return result
        }

    /**
     * Constant false, whatever the device.
     */
    val isAudioRecreateRequired: Boolean
        get() = false

    val isBuggyProximitySensor: Boolean
        get() {
            var result = false
            // The proximity sensor flag rests only on the ZTE model prefix.
            if (isZTE) {
                result = true
            }
            return result
        }

    val isConnectionServiceAPI: Boolean
        get() {
            var result = false
            // Needs API 26 (O) or higher and a Build.PRODUCT equal to one of the eight codes
            // below. The comparison is exact and case-sensitive, so a different case or a suffix
            // does not match.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if ("angler" == Build.PRODUCT ||
                    "bullhead" == Build.PRODUCT ||
                    "sailfish" == Build.PRODUCT ||
                    "marlin" == Build.PRODUCT ||
                    "walleye" == Build.PRODUCT ||
                    "taimen" == Build.PRODUCT ||
                    "blueline" == Build.PRODUCT ||
                    "crosshatch" == Build.PRODUCT
                ) {
                    result = true
                }
            }
            return result
        }

    val isDeviceWithBadFrontCamera: Boolean
        get() {
            var result = false
            // True if any one of the eight per-device checks matches; each is evaluated from Build
            // on this read.
            if (DeviceManager.isAsusT00j ||
                DeviceManager.isSMGGalaxyCorePrime ||
                DeviceManager.isLeeco1S ||
                DeviceManager.isHTCDesire310 ||
                DeviceManager.isFlyDune4 ||
                DeviceManager.isLenovoS660 ||
                DeviceManager.isGalaxyTabA7 ||
                DeviceManager.isSMGGalaxyTabE
            ) {
                result = true
            }
            return result
        }

    val isDeviceWithInvertedFrontCamera: Boolean
        get() {
            var result = false
            // Either the LG V20 device code or any of the G5 model variants.
            if (DeviceManager.isLGV20 || DeviceManager.isLGg5) {
                result = true
            }
            return result
        }

    val isFlyDune4: Boolean
        get() {
            var result = false
            // device is already lowercased, so this is a plain prefix test for "dune_4".
            if (device.lowercase(Locale.getDefault()).startsWith("dune_4")) {
                result = true
            }
            return result
        }

    val isGalaxyTabA7: Boolean
        get() {
            var result = false
            // The Samsung model check must pass first; only then is the device code tested for the
            // "gtexslte" prefix.
            if (DeviceManager.isSamsung) {
                if (device.lowercase(Locale.getDefault()).startsWith("gtexslte")) {
                    result = true
                }
            }
            return result
        }

    val isHTC: Boolean
        get() {
            var result = false
            if (Build.MODEL.lowercase(Locale.getDefault()).startsWith("htc")) {
                result = true
            }
            return result
        }

    val isHTCDesire310: Boolean
        get() {
            var result = false
            if (device.contains("htc_v1")) {
                result = true
            }
            return result
        }

    val isHuawei: Boolean
        get() {
            var result = false
            // Either rule is enough: a manufacturer starting with "hua", or a device code starting
            // with "hw".
            if (Build.MANUFACTURER.lowercase(Locale.getDefault()).startsWith("hua") || Build.DEVICE.lowercase(Locale.getDefault()).startsWith("hw")) {
                result = true
            }
            return result
        }

    val isHuaweiTablet: Boolean
        get() {
            var result = false
            if (Build.DEVICE.lowercase(Locale.getDefault()).startsWith("hw")) {
                val screenSize: IntArray = ImageFileUtils.getScreenSize(MainApplication.getMainContext())
                // Both conditions must hold. Entry 0 of getScreenSize must be at least 600 and
                // entry 1 at least 1024, so 800 and 1280 pass, while 600 and 1000 fail.
                if (screenSize[0] >= 600 && screenSize[1] >= 1024) {
                    result = true
                }
            }
            return result
        }

    val isLG: Boolean
        get() {
            var result = false
            if (Build.MODEL.lowercase(Locale.getDefault()).startsWith("lg")) {
                result = true
            }
            return result
        }

    val isLGV20: Boolean
        get() {
            var result = false
            if (DeviceManager.isLG) {
                // An LG model prefix plus a device code starting with "elsa".
                if (device.lowercase(Locale.getDefault()).startsWith("elsa")) {
                    result = true
                }
            }
            return result
        }

    val isLGg5: Boolean
        get() {
            val s = model
            // Unanchored substring tests on the English-lowercased model, so "lg-h850" matches
            // through "h850", and any model containing "h860" is already true before "h860n" is
            // reached.
            return s.contains("vs987") || s.contains("rs988") || s.contains("us992") || s.contains("as992") || s.contains("ls992") || s.contains("lgh831") || s.contains("f700") ||
                s.contains("h820") || s.contains("h830") || s.contains("h831") || s.contains("h840") || s.contains("h845") || s.contains("h848") ||
                s.contains("h850") || s.contains("h858") || s.contains("h860") || s.contains("h860n") || s.contains("h868")
        }

    val isLeeco1S: Boolean
        get() {
            var result = false
            // Substring match, so "le x507" also matches longer names that contain it.
            if (model.contains("le x507") || model.contains("le x509")) {
                result = true
            }
            return result
        }

    val isLenovoS660: Boolean
        get() {
            var result = false
            if (model.lowercase(Locale.getDefault()).contains("lenovo s660")) {
                result = true
            }
            return result
        }

    val isMeizu: Boolean
        get() {
            var result = false
            if (Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("meizu")) {
                result = true
            }
            return result
        }

    val isNexus6: Boolean
        get() {
            var result = false
            // The prefix test also accepts longer names such as "nexus 6p".
            if (Build.MODEL.lowercase(Locale.getDefault()).startsWith("nexus 6", true)) {
                result = true
            }
            return result
        }

    val isNexus7: Boolean
        get() {
            var result = false
            if (Build.MODEL.lowercase(Locale.getDefault()).startsWith("nexus 7", true)) {
                result = true
            }
            return result
        }

    val isSMGGalaxyCorePrime: Boolean
        get() {
            var result = false
            // The device code "core33g" or a model containing "sm-g355" is enough on its own.
            if (device.contains("core33g") || model.contains("sm-g355")) {
                result = true
            }
            return result
        }

    val isSMGGalaxyTabE: Boolean
        get() {
            var result = false
            // Substring tests, so "sm-t37" covers "sm-t377" and "sm-t56" covers "sm-t560".
            if (model.contains("sm-t37") || model.contains("sm-t56")) {
                result = true
            }
            return result
        }

    val isSamsung: Boolean
        get() {
            var result = false
            val lowerCase: String = Build.MODEL.lowercase(Locale.getDefault())
            // Samsung is recognised by model-number prefixes, or by "samsung" appearing anywhere
            // in the model.
            if (lowerCase.startsWith("gt-") ||
                lowerCase.contains("samsung") ||
                lowerCase.startsWith("sgh-") ||
                lowerCase.startsWith("sph-") ||
                lowerCase.startsWith("sm-") ||
                lowerCase.startsWith("sch-")
            ) {
                result = true
            }
            return result
        }

    val isSamsungGalaxyMini: Boolean
        get() {
            var result = false
            if (Build.MODEL.lowercase(Locale.getDefault()).startsWith("gt-i5800", true)) {
                result = true
            }
            return result
        }

    val isSetModeAllowed: Boolean
        get() {
            var result = false
            // Allowed only on ZTE or LG, both judged by Build.MODEL prefix.
            if (DeviceManager.isZTE || DeviceManager.isLG) {
                result = true
            }
            return result
        }

    val isToshiba: Boolean
        get() {
            var result = false
            if (Build.MODEL.lowercase(Locale.getDefault()).startsWith("toshiba")) {
                result = true
            }
            return result
        }

    val isUlefone: Boolean
        get() {
            var result = false
            // Exact equality with the whole lowercased manufacturer, not a prefix test.
            if ("ulefone" == Build.MANUFACTURER.lowercase(Locale.getDefault())) {
                result = true
            }
            return result
        }

    val isXiaomi: Boolean
        get() {
            var result = false
            val lowerCase: String = Build.MODEL.lowercase(Locale.getDefault())
            // Only the exact model "mi a1" is excluded. "mi a2" and "redmi note 8" give true,
            // while "mi a1" gives false.
            if (!("mi a1" == lowerCase)) {
                if (lowerCase.startsWith("mi") || lowerCase.startsWith("redmi")) {
                    result = true
                }
            }
            return result
        }

    val isXiaomiApi21: Boolean
        get() {
            var result = false
            // Xiaomi by model on API 21 (Lollipop) or lower.
            if (DeviceManager.isXiaomi && Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                result = true
            }
            return result
        }

    val isZTE: Boolean
        get() {
            var result = false
            if (Build.MODEL.lowercase(Locale.getDefault()).startsWith("zte")) {
                result = true
            }
            return result
        }
}
