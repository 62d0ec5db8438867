// STAND-IN: the operator's SMS billing service that the game's paid features (EffectPlayer) pay through.
// The real service can't be had here, so this stand-in answers every payment "unpaid".
// Only a test's own call to setPaid(true) makes it answer "paid"; the game never calls setPaid.
package billing;

public final class SmsBilling {
    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean pay(int point, int yuan) {
        return paid;
    }
}
