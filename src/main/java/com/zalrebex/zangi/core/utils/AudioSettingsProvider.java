/*
 * Picks audio processing settings for the running device. A saved serialized setting wins if
 * present; otherwise a fixed preset is chosen by matching the build's device code, model and brand
 * against a hard-coded list. Branches are tried top to bottom and the first match returns, so a
 * device matching several entries gets the earliest one. Devices that match none fall through to a
 * default chosen by Android API level.
 */
package com.zalrebex.zangi.core.utils;

import android.os.Build;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;

public class AudioSettingsProvider {
    // Per-device audio processing presets, matched by device, model or brand
    public static AudioProcessSettings getDeviceAudioSettings() {
        // All three values are lowercased, but every comparison below is case-insensitive anyway,
        // so the casing of the literals does not matter.
        String model = Build.MODEL.toLowerCase();
        String device = Build.DEVICE.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        if ("GT-S7562".equalsIgnoreCase(device) || "SCH-I415".equalsIgnoreCase(device) || "GT-S5300".equalsIgnoreCase(device)
                || "GT-S6102".equalsIgnoreCase(device)) {
            // Most matches return the no-argument settings, and only a handful of entries below
            // pass explicit values.
            return new AudioProcessSettings();

        } else if ("GT-I9070".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-I9100".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SCH-I415".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SCH-I425".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SCH-I535".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SPH-D710".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-I9300".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SAMSUNG-SGH-I747".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SPH-L710".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SPH-D710".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SGH-T999".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-I8190".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SAMSUNG-SGH-I337".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-N7000".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-N7100".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-N7105".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("SGH-T889".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-P3100".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-P7500".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-P7510".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("GT-I915".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("C6903".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("HTC One".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("MI 4W".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("huawei p7-l10".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("sm-g900h".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("sm-n900".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("D6633".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("D6603".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("D6503".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("kingdom_row".equalsIgnoreCase(device)) {
            return new AudioProcessSettings();

        } else if ("hammerhead".equalsIgnoreCase(device)) {
            // The three-argument form is used by this device code and by one model further down.
            return new AudioProcessSettings(true, 5, 3);

        } else if ("Nexus 4".equalsIgnoreCase(model)) {
            // Only this model uses the ten-value form.
            return new AudioProcessSettings(3, 5, 2, 2, 167, 25, 0, 0, 3, 3);

        } else if ("nexus 6".equalsIgnoreCase(model)) {
            return new AudioProcessSettings();

        } else if ("6037K".equalsIgnoreCase(model)) {
            return new AudioProcessSettings(true, 5, 3);

        } else if ("LGE".equalsIgnoreCase(brand)) {
            // The brand test comes after every device and model test listed above it. A device of
            // this brand that matched an earlier entry keeps that earlier preset, and one whose
            // device code is tested below gets this brand preset instead.
            return new AudioProcessSettings(3, 5, 7, 3);

        } else if ("Q391".equalsIgnoreCase(device)) {
            return new AudioProcessSettings(3, 5, 3, 3);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new AudioProcessSettings(2, 4, 2, 2);

        } else {
            return new AudioProcessSettings(3, 5, 3, 3);
        }
    }

    public static AudioProcessSettings loadAudioSettings() {
        // A stored value under this fixed profile key overrides the device table, and a null
        // lookup, meaning the key was never saved, selects the device preset.
        String serialized = ZangiEngine.getInstance().getProfileService().getString("AUDIO_SETTINGScom.beint.zangi.core.c.b", null);
        if (serialized != null) {
            // The result of deserialize is returned as is, with no fallback to the device table.
            return AudioProcessSettings.deserialize(serialized);
        }

        return getDeviceAudioSettings();
    }
}
