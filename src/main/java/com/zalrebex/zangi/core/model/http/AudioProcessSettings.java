/*
 * Holds per-device audio processing levels (echo control levels, tail lengths, gain levels and a
 * voice activity mode) and converts them to and from a flat comma-separated string. Jackson can
 * fill it from JSON and skips any unknown properties. The no-argument constructor marks the
 * settings as off, while the value constructors leave off false and fill only their chosen fields.
 * serialize writes fourteen parts in a fixed order and deserialize reads them back by position, so
 * the two methods must change together.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioProcessSettings {

    /**
     * This initializer gives false, but the no-argument constructor then overwrites it with true,
     * so only the value constructors keep it false.
     */
    public boolean off = false;
    public int aecmLevel;
    public int speakerAecmLevel;
    public int aecLevel;
    public int speakerAecLevel;
    public int aecTail;
    public int maxAecTail;
    public int speakerAecTail;
    public int maxSpeakerAecTail;
    public int agcLevel;
    public int speakerAgcLevel;
    public int vadSpeakerMode;
    /**
     * No constructor sets it, so it stays 0 until deserialize reads it from part 12 or a caller
     * assigns it.
     */
    public long updateTs;
    public boolean headsetOff = false;


    /**
     * Runs after the field initializers, so a bare instance starts with off true; a Jackson-built
     * instance whose JSON has no off property keeps that true.
     */
    public AudioProcessSettings() {
        off = true;
    }

    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int aecLevel, int speakerAecLevel,
                                int aecTail, int maxAecTail, int speakerAecTail, int maxSpeakerAecTail, int agcLevel, int speakerAgcLevel) {
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;
        this.aecLevel = aecLevel;
        this.speakerAecLevel = speakerAecLevel;
        this.aecTail = aecTail;
        this.maxAecTail = maxAecTail;
        this.speakerAecTail = speakerAecTail;
        this.maxSpeakerAecTail = maxSpeakerAecTail;
        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    /**
     * Fills only the mobile echo and gain levels. The other echo levels and tails are zeroed, and
     * vadSpeakerMode stays 0.
     */
    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel) {
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;
        this.aecLevel = 0;
        this.speakerAecLevel = 0;
        this.aecTail = 0;
        this.maxAecTail = 0;
        this.speakerAecTail = 0;
        this.maxSpeakerAecTail = 0;
        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel, int vadSpeakerMode) {
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;
        this.aecLevel = 0;
        this.speakerAecLevel = 0;
        this.aecTail = 0;
        this.maxAecTail = 0;
        this.speakerAecTail = 0;
        this.maxSpeakerAecTail = 0;
        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
        this.vadSpeakerMode = vadSpeakerMode;
    }

    /**
     * Every other int stays 0 and off stays false.
     */
    public AudioProcessSettings(boolean headsetOff, int speakerAecmLevel, int speakerAgcLevel) {
        this.headsetOff = headsetOff;
        this.speakerAecmLevel = speakerAecmLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    /**
     * Reads parts by index: 0 is off, 1 to 11 are the ints in declaration order, 12 is updateTs,
     * and 13, if present, is headsetOff. Fewer than 13 parts makes the array access throw, and a
     * non-numeric part makes parseInt or parseLong throw. Boolean.parseBoolean returns true only
     * for "true" in any letter case, so any other text reads as false.
     */
    public static AudioProcessSettings deserialize(String str) {
        AudioProcessSettings ap = new AudioProcessSettings();
        String[] arr = str.split(",");
        ap.off = Boolean.parseBoolean(arr[0]);
        ap.aecmLevel = Integer.parseInt(arr[1]);
        ap.speakerAecmLevel = Integer.parseInt(arr[2]);
        ap.aecLevel = Integer.parseInt(arr[3]);
        ap.speakerAecLevel = Integer.parseInt(arr[4]);

        ap.aecTail = Integer.parseInt(arr[5]);
        ap.maxAecTail = Integer.parseInt(arr[6]);
        ap.speakerAecTail = Integer.parseInt(arr[7]);
        ap.maxSpeakerAecTail = Integer.parseInt(arr[8]);

        ap.agcLevel = Integer.parseInt(arr[9]);
        ap.speakerAgcLevel = Integer.parseInt(arr[10]);
        ap.vadSpeakerMode = Integer.parseInt(arr[11]);
        ap.updateTs = Long.parseLong(arr[12]);
        // A 13-part string keeps headsetOff at its default false. For example,
        // "true,1,2,3,4,5,6,7,8,9,10,0,100" sets off true, vadSpeakerMode 0 and updateTs 100.
        if (arr.length == 14)
            ap.headsetOff = Boolean.parseBoolean(arr[13]);
        return ap;
    }

    /**
     * Always emits all 14 parts, so its output takes the length-14 branch in deserialize.
     */
    public static String serialize(AudioProcessSettings ap) {
        return ap.off + "," +
                ap.aecmLevel + "," + ap.speakerAecmLevel + "," + ap.aecLevel + "," + ap.speakerAecLevel + "," +
                ap.aecTail + "," + ap.maxAecTail + "," + ap.speakerAecTail + "," + ap.maxSpeakerAecTail + "," +
                ap.agcLevel + "," + ap.speakerAgcLevel + "," + ap.vadSpeakerMode + "," + ap.updateTs + "," + ap.headsetOff;
    }

    @Override
    public String toString() {
        return "AudioProcessSettings{" +
                "off=" + off +
                ", aecmLevel=" + aecmLevel +
                ", speakerAecmLevel=" + speakerAecmLevel +
                ", aecLevel=" + aecLevel +
                ", speakerAecLevel=" + speakerAecLevel +
                ", aecTail=" + aecTail +
                ", maxAecTail=" + maxAecTail +
                ", speakerAecTail=" + speakerAecTail +
                ", maxSpeakerAecTail=" + maxSpeakerAecTail +
                ", agcLevel=" + agcLevel +
                ", speakerAgcLevel=" + speakerAgcLevel +
                ", vadSpeakerMode=" + vadSpeakerMode +
                ", updateTs=" + updateTs +
                '}';
    }
}
