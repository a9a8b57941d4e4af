/*
 * Waits, at most once per configurable interval, for the Bluetooth adapter to reach STATE_ON,
 * switching it on when it is off. waitReconnectBluetooth registers a receiver for adapter state
 * broadcasts and enables the adapter if it is off or turning off. It then blocks for up to 20
 * seconds on a latch that the receiver releases on STATE_ON, and afterwards unregisters the
 * receiver and logs the outcome. lastResortUseTime is static, so the interval applies across all
 * instances, while the latch and the attempt counter belong to each instance.
 */
package com.welvetix.zoopandroidsdk.devices;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.ZLog;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ZoopBluetoothErrorLastResortHandler
{
    /**
     * The count is 1 and it is never reset, so once released, later waits on the same instance
     * return true at once.
     */
    private CountDownLatch countDownLatchReconnectBluetooth = new CountDownLatch(1);
    /**
     * Counts enable() calls made both by the initial check and by the receiver; together they are
     * capped at 3 per instance.
     */
    private int attemptsToTurnOn = 0;
    private static long lastResortUseTime = 0;

    public void waitReconnectBluetooth(BluetoothAdapter mBtAdapter)
    {
        try
        {
            long minimumElapsedTimeToTryLastResortBluetoothConnection;
            long nowMillis = Calendar.getInstance().getTimeInMillis();
            // The interval defaults to 5 * 60 * 1000 = 300000 ms. A call 200000 ms after the last
            // attempt takes the else branch and only logs.
            minimumElapsedTimeToTryLastResortBluetoothConnection = APIParameters.getInstance().getLongParameter("METTTLRBC", 5 * 60 * 1000);
            // On the first call lastResortUseTime is 0, so the difference is the current epoch
            // time and the check passes.
            if ((nowMillis - lastResortUseTime) > minimumElapsedTimeToTryLastResortBluetoothConnection)
            {
                lastResortUseTime = nowMillis;
                ZLog.t(677165);

                BroadcastReceiver mReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        final String action = intent.getAction();
                        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                    BluetoothAdapter.ERROR);

                            switch (state)
                            {
                                case BluetoothAdapter.STATE_OFF:
                                {
                                    ZLog.t(677178);
                                    // The adapter went off during the wait, so it is enabled again
                                    // while the shared cap allows.
                                    if (attemptsToTurnOn < 3)
                                    {
                                        mBtAdapter.enable();
                                        attemptsToTurnOn++;
                                    }
                                    else
                                    {
                                        ZLog.t(677167, attemptsToTurnOn);
                                    }
                                    break;
                                }
                                case BluetoothAdapter.STATE_TURNING_ON:
                                {
                                    ZLog.t(677177);
                                    break;
                                }
                                case BluetoothAdapter.STATE_TURNING_OFF:
                                {
                                    ZLog.t(677179);
                                    break;
                                }
                                case BluetoothAdapter.STATE_ON:
                                {
                                    ZLog.t(677176);
                                    // Releases the await below.
                                    countDownLatchReconnectBluetooth.countDown();
                                    break;
                                }
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // Registered before the state is read, so no change after it is missed.
                ZoopAPI.getApplicationContext().registerReceiver(mReceiver, filter);
                int bluetoothState = mBtAdapter.getState();
                if ((BluetoothAdapter.STATE_OFF == bluetoothState) || (BluetoothAdapter.STATE_TURNING_OFF == bluetoothState))
                {
                    ZLog.t(677175);

                    if (attemptsToTurnOn < 3)
                    {
                        mBtAdapter.enable();
                        attemptsToTurnOn++;
                    }
                    else
                    {
                        ZLog.t(677167, attemptsToTurnOn);
                    }
                }
                // True if STATE_ON arrived within 20 seconds, false on timeout.
                boolean ret = countDownLatchReconnectBluetooth.await(20,
                        TimeUnit.SECONDS);
                ZoopAPI.getApplicationContext().unregisterReceiver(mReceiver);
                if (true == ret)
                {
                    ZLog.warning(677180, 0);
                }
                else
                {
                    ZLog.warning(677181, 0);
                }
            }
            else
            {
                ZLog.t(677166);
            }
        }
        catch (Exception ex)
        {
            // Failures are logged and not rethrown, so the caller always returns normally.
            ZLog.exception(677050, ex);
        }
    }
}
