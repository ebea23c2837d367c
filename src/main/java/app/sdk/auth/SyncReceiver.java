/*
 * Broadcast receiver that asks TokenRefresher to refreshIfNeeded on every fifth time tick. It also
 * does so on each connectivity broadcast except the first one this instance receives.
 */
package app.sdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class SyncReceiver extends BroadcastReceiver
{

    public int tickCount = 0;
    public boolean skipNextConnectivity = true;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {

        if (Intent.ACTION_TIME_TICK.equals(intent.getAction()))
        {
            // only every fifth minute tick triggers a refresh
            ++tickCount;
            // Ticks 1 to 4 return early; tick 5 gives 5 % 5 == 0 and refreshes, then 10, 15 and so
            // on.
            if (tickCount % 5 != 0)
                return;

            TokenRefresher.getInstance(context).refreshIfNeeded(null,false);

        }
        else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            // the first connectivity broadcast after registering is ignored
            if (skipNextConnectivity)
            {
                skipNextConnectivity = false;
                return;
            }
            TokenRefresher.getInstance(context).refreshIfNeeded(null,false);
        }
    }

}
