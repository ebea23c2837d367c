/*
 * Stand-in for the Athena analytics event library (com.transsion.athenacust), which is not served by any
 * registry. Analytics is an outside service: events are built and dropped, nothing is sent.
 */
package com.transsion.athenacust;

import android.os.Bundle;

public class AthenaCust {

    public AthenaCust(String event, int tid) {
    }

    public AthenaCust trackCommon(Bundle info, Bundle extra) {
        return this;
    }

    public void submit() {
    }
}
