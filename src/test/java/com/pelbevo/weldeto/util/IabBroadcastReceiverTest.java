package com.pelbevo.weldeto.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The billing receiver, registered by a caller, passes a broadcast on to its listener. */
@RunWith(RobolectricTestRunner.class)
public class IabBroadcastReceiverTest {

    @Test
    public void aBroadcastReachesTheListener() {

        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger received = new AtomicInteger();
        // The store's broadcast comes from another app, hence exported.
        context.registerReceiver(new IabBroadcastReceiver(received::incrementAndGet),
                new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"), Context.RECEIVER_EXPORTED);

        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.get());
    }
}
