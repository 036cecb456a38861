/**
 * Stand-in for the outside billing service. Phones of this kind paid for a service by text
 * message through the operator's billing, which is not part of this game. This stand-in always
 * answers unpaid, so every purchase gate stays shut.
 */
public final class BillingService {
    /** Nothing in the game sets this; only a test may, to try the paid paths. */
    static boolean paid;

    private BillingService() {
    }

    /**
     * Asks for payment of one offer (a PurchaseState offer index) and answers whether it was paid.
     */
    public static boolean pay(int offer) {
        return paid;
    }
}
