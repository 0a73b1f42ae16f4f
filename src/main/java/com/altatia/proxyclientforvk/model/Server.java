/*
 * Describes a proxy server with its IP, speed text, last-update stamp and enabled flag, and is
 * Serializable so instances can be passed around whole. getStatus turns the stamp's age in minutes
 * into one of three status codes. The enabled flag is kept as a string and compared against
 * "true".
 */
package com.altatia.proxyclientforvk.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.altatia.proxyclientforvk.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class Server implements Serializable {

    /**
     * Status codes returned by getStatus, from freshest to stale.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_STUCK = 1;
    public static final int STATUS_NOT_RESPONDING = 2;
    private String ip;
    private String speed;
    @SerializedName("last_update")
    private LastUpdate lastUpdate;
    private String enabled;

    public String getIp() {
        return ip;
    }

    public String getSpeed() {
        return speed;
    }

    public LastUpdate getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Starts as not responding and upgrades only when the raw date string parses; it reads
     * lastUpdate.date directly, not the trimmed getDate form.
     */
    public int getStatus() {
        int status = STATUS_NOT_RESPONDING;
        if (lastUpdate != null && !TextUtils.isEmpty(lastUpdate.date)) {
            Date date = DateUtil.parseDateTime(lastUpdate.date);
            if (date != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                // Adds timezoneType as whole hours to the parsed time before comparing it with
                // now; for example a value of 3 shifts the time three hours later.
                c.add(Calendar.HOUR, lastUpdate.getTimezoneType());
                long minutesDate = c.getTimeInMillis() / 1000 / 60;
                long minutesNow = System.currentTimeMillis() / 1000 / 60;
                int dif = (int) (minutesNow - minutesDate);
                // The age in whole minutes picks the status. For example, a parsed 10:00 against a
                // current 10:05 gives 5, which is stuck. Ages of 2 or less are OK, 3 to 7 are
                // stuck, and more are not responding. A time in the future gives a negative age
                // and counts as OK.
                if (dif <= 2) {
                    status = STATUS_OK;
                } else if (dif <= 7) {
                    status = STATUS_STUCK;
                }
            }
        }
        return status;
    }

    public boolean isEnabled() {
        return enabled.equals("true");
    }

    /**
     * Stores "true" or "false" so that isEnabled's string comparison matches.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = String.valueOf(enabled);
    }

    /**
     * Timestamp block from the JSON: a date string, a numeric timezone type and a timezone name.
     */
    public class LastUpdate implements Serializable {

        private String date;
        @SerializedName("timezone_type")
        private int timezoneType;
        private String timezone;

        /**
         * Cuts the string at the first dot, so "12:00:00.000000" becomes "12:00:00"; a string
         * without a dot makes indexOf return -1 and substring throw.
         */
        public String getDate() {
            return date == null
                    ? null
                    : date.substring(0, date.indexOf("."));
        }

        public int getTimezoneType() {
            return timezoneType;
        }

        public String getTimezone() {
            return timezone;
        }
    }
}
