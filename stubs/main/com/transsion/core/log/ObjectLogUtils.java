/*
 * Stand-in for the logger of com.transsion.core.log, which is not served by any registry.
 * It writes through android.util.Log under its tag while its switch is on.
 */
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {

    public final String tag;
    public final boolean logSwitch;

    public ObjectLogUtils(String tag, boolean logSwitch) {
        this.tag = tag;
        this.logSwitch = logSwitch;
    }

    public void d(String message) {
        if (logSwitch) {
            Log.d(tag, message);
        }
    }

    public void e(String message) {
        if (logSwitch) {
            Log.e(tag, message);
        }
    }

    public static class Builder {
        public String tag;
        public boolean logSwitch = true;

        public Builder setGlobalTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean logHeadSwitch) {
            return this;
        }

        public Builder setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        public Builder setBorderSwitch(boolean borderSwitch) {
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(tag, logSwitch);
        }
    }
}
