package standin.store;

/**
 * Test-only switch of the store stand-in: from here (the stand-in's package, test code only) a test
 * makes the next purchases answer paid with a token, or unpaid again.
 */
public final class StoreTestSwitch {

    private StoreTestSwitch() {
    }

    /** Purchases answer paid with this token; null makes them answer unpaid again. */
    public static void answerPaid(String purchaseToken) {

        Store.paidPurchaseToken = purchaseToken;
    }
}
