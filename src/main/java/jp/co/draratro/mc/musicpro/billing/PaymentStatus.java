/*
 * Parses a billing status JSON object into public fields for the free trial, the basic plan and
 * the data charge. Each part has a flag, start and expiry times in epoch milliseconds, and
 * remaining and total sizes. The constructor is the only code that sets these fields from JSON,
 * and loaded becomes true only when every key was read without a JSONException. The helper methods
 * then combine the flags and sizes, or compare the expiry times against the current clock.
 */
package jp.co.draratro.mc.musicpro.billing;

import java.time.ZonedDateTime;

import jp.co.draratro.mc.musicpro.util.TimeUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStatus {
    /**
     * Stays false for a null object or for any missing or mistyped key, so callers can tell a
     * parsed status apart from one left at its defaults.
     */
    public boolean loaded = false;
    public boolean trialActive;
    public boolean trialDone;
    public boolean basic;
    public boolean charge;
    public int counter;
    public long trialStartTime;
    public long trialExpiryTime;
    public long basicStartTime;
    public long basicExpiryTime;
    public long chargeStartTime;
    public long chargeExpiryTime;

    public long trialRestSize;
    public long basicRestSize;
    public long chargeRestSize;
    public long trialTotalSize;
    public long basicTotalSize;
    public long chargeTotalSize;
    public boolean basicCancelled;

    public boolean historyDeleted;

    private static final String TRIAL_NO = "no";
    private static final String TRIAL_NOW = "now";
    private static final String TRIAL_DONE = "done";

    /**
     * Adds up the remaining sizes of the active parts only. For example, an active trial with 50
     * and an active basic plan with 1000, with charge off, gives 1050. Assigning the trial size
     * instead of adding it gives the same result because rest starts at 0.
     */
    public long getTotalRestSize() {
        long rest = 0L;
        if (trialActive) rest = trialRestSize;
        if (basic) rest += basicRestSize;
        if (charge) rest += chargeRestSize;
        return rest;
    }

    public ZonedDateTime getBasicExpiry() {
        return TimeUtils.toZonedDateTime(basicExpiryTime);
    }

    public ZonedDateTime getChargeExpiry() {
        return TimeUtils.toZonedDateTime(chargeExpiryTime);
    }

    public ZonedDateTime getTrialExpiry() {
        return TimeUtils.toZonedDateTime(trialExpiryTime);
    }

    public ZonedDateTime getBasicStart() {
        return TimeUtils.toZonedDateTime(basicStartTime);
    }

    public ZonedDateTime getChargeStart() {
        return TimeUtils.toZonedDateTime(chargeStartTime);
    }

    public ZonedDateTime getTrialStart() {
        return TimeUtils.toZonedDateTime(trialStartTime);
    }

    /**
     * A remaining size of zero or less counts as empty. isTrialRestZero applies the same test.
     */
    public boolean isTrialRestEmpty() {
        return trialRestSize <= 0;
    }

    public boolean isChargeRestEmpty() {
        return chargeRestSize <= 0;
    }

    public boolean isTrialRestZero() {
        return trialRestSize <= 0;
    }

    /**
     * An expiry time equal to now counts as expired, and an unset time of 0 always reads as
     * expired.
     */
    public boolean isBasicExpired() {
        return basicExpiryTime <= System.currentTimeMillis();
    }

    public boolean isChargeExpired() {
        return chargeExpiryTime <= System.currentTimeMillis();
    }

    public boolean isTrialExpired() {
        return trialExpiryTime <= System.currentTimeMillis();
    }

    public PaymentStatus(JSONObject json) {
        // A null object leaves every field at its default, with loaded false.
        if (json == null) return;

        try {
            // getString throws a JSONException for a missing key, which skips every later
            // assignment.
            String trialState = json.getString("trial");
            // "no" leaves trialActive false, and "done" sets trialDone while trialActive stays
            // false. Any other value, known or not, is treated as an active trial, and unknown
            // values are logged first.
            if (TRIAL_NO.equals(trialState)) {
                this.trialActive = false;
            } else if (TRIAL_DONE.equals(trialState)) {
                this.trialDone = true;
            } else {
                if (!TRIAL_NOW.equals(trialState)) {
                    LogUtils.error("trial state is strange");
                }
                this.trialActive = true;
            }
            this.basic = json.getBoolean("basic");
            this.charge = json.getBoolean("charge");
            this.trialStartTime = json.getLong("trialStartTimeMillis");
            this.trialExpiryTime = json.getLong("trialExpiryTimeMillis");
            this.basicStartTime = json.getLong("basicStartTimeMillis");
            this.basicExpiryTime = json.getLong("basicExpiryTimeMillis");
            this.chargeStartTime = json.getLong("chargeStartTimeMillis");
            this.chargeExpiryTime = json.getLong("chargeExpiryTimeMillis");
            this.trialRestSize = json.getLong("trialRestSize");
            this.basicRestSize = json.getLong("basicRestSize");
            this.chargeRestSize = json.getLong("chargeRestSize");

            this.trialTotalSize = json.getLong("trialTotalSize");
            this.basicTotalSize = json.getLong("basicTotalSize");
            this.chargeTotalSize = json.getLong("chargeTotalSize");

            this.basicCancelled = json.getBoolean("basicCancel");
            this.historyDeleted = json.getBoolean("historyDeleted");

            // Set last, so it is true only when every read before it succeeded.
            this.loaded = true;
        } catch (JSONException e) {
            LogUtils.error("JSON e : " + e);
        }
    }

    @Override
    public String toString() {
        return "PaymentStatus: FreeTrial[" + trialActive + ", " + trialStartTime + ", " + trialExpiryTime
                + ", " + trialRestSize + ", " + trialTotalSize + ", " + trialDone + "]"
                + " + BasicPlan[" + basic + ", " + basicStartTime + ", " + basicExpiryTime + ", " + basicRestSize
                + ", " + basicTotalSize + ", " + basicCancelled + "]"
                + " + DataCharge[" + charge + ", " + chargeStartTime + ", " + chargeExpiryTime + ", " + chargeRestSize
                + ", " + chargeTotalSize + ", " + historyDeleted + "]";
    }
}
