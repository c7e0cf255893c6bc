package fr.ixdevel.agentos.companion.platform

import android.content.Context
import android.os.Build
import android.provider.Settings
import fr.ixdevel.agentos.companion.core.DisplayText
import fr.ixdevel.agentos.protocol.DeviceType
import fr.ixdevel.agentos.protocol.LocalDevice

/**
 * Describes this device: its display name and whether it is a phone or a tablet.
 */
object ThisDevice {

    private const val FALLBACK_NAME = "Android"

    /**
     * Probe the OS:
     *  * name  — the user-set device name from the `Global.DEVICE_NAME` setting; `Build.MODEL` is the
     *    fallback when it is missing or blank.
     *  * shape — by the smallest screen width: at least [TABLET_MIN_WIDTH_DP] counts as a tablet.
     */
    fun describe(context: Context): LocalDevice {
        // Any runtime failure reading the setting falls back to Build.MODEL, like a missing name.
        val given = try {
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        } catch (e: RuntimeException) {
            null
        }
        // A blank user-set name counts as missing.
        val raw = given.takeUnless { it.isNullOrBlank() } ?: Build.MODEL

        val name = DisplayText.deviceName(raw, FALLBACK_NAME)
        // smallestScreenWidthDp is the same in both orientations, so rotating never changes the
        // type. A 411 dp device is a PHONE, an 800 dp one a TABLET.
        val isTablet = context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

        return LocalDevice(name, if (isTablet) DeviceType.TABLET else DeviceType.PHONE)
    }

    /** Smallest screen width, in dp, from which the device counts as a tablet. */
    private const val TABLET_MIN_WIDTH_DP = 600
}
