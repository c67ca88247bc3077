/*
 * Immutable value pairing a battery state label with a charge percentage. It is built either from
 * a label or from an Android BatteryManager status code, which the companion turns into a
 * lowercase label. equals, hashCode and toString all use both fields, and getStatusText and
 * getChargeLevel return the same fields as getStatus and getChargePercentage.
 */
package com.cyvazo.sdk.smartlook.analytics.battery;

import android.os.BatteryManager;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class BatteryStatus {

    public static final BatteryStatusCompanion Companion = new BatteryStatusCompanion();

    public final String status;
    public final float chargePercentage;

    public BatteryStatus(@NonNls @NotNull String status, float chargePercentage) {
        this.status = status;
        this.chargePercentage = chargePercentage;
    }

    /**
     * Maps the platform code through the companion first; for example, BATTERY_STATUS_CHARGING
     * becomes "charging". An instance built this way compares equal to one built from the same
     * label and charge.
     */
    public BatteryStatus(int statusCode, float chargePercentage) {
        this(Companion.statusName(statusCode), chargePercentage);
    }

    public final String getStatus() {
        return status;
    }

    public final float getChargePercentage() {
        return chargePercentage;
    }

    @NotNull
    @Contract("_, _ -> new")
    public final BatteryStatus copy(@NonNls @NotNull String status, float chargePercentage) {
        return new BatteryStatus(status, chargePercentage);
    }

    @NotNull
    public final String getStatusText() {
        return status;
    }

    public final float getChargeLevel() {
        return chargePercentage;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof BatteryStatus) {
                BatteryStatus batteryStatus = (BatteryStatus) o;
                // Float.compare is used instead of ==, so NaN charges count as equal to each other
                // while 0.0 and -0.0 stay distinct, in line with floatToIntBits in hashCode.
                if (Intrinsics.areEqual(status, batteryStatus.status) && Float.compare(chargePercentage, batteryStatus.chargePercentage) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String statusValue = status;
        // A null status contributes 0, so a null label hashes to the bits of the charge alone.
        return Float.floatToIntBits(chargePercentage) + (31 * (statusValue == null ? 0 : statusValue.hashCode()));
    }

    @Override
    public final String toString() {
        return "BatteryStatus(status=" + status + ", chargePercentage=" + chargePercentage + ")";
    }

    public static final class BatteryStatusCompanion {
        public BatteryStatusCompanion() {
        }

        @NotNull
        private final String statusName(int statusCode) {
            // Any code outside the four named states falls through to "unknown" together with
            // BATTERY_STATUS_UNKNOWN, so the returned label is never null.
            switch (statusCode) {
                case BatteryManager.BATTERY_STATUS_FULL:
                    return "full";
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    return "charging";
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    return "discharging";
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    return "not_charging";
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                default:
                    return "unknown";
            }
        }
    }
}
