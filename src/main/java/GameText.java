/** The texts of every screen, in plain English. A '%' in a text marks where a value goes. */
public class GameText
{
    // Each id fits one byte: messageId and Hand.outcome are saved as one byte each.
    public static final int
            OK                       = 0,
            BET_MESSAGE              = 1,
            NEW_BET                  = 2,
            OPTIONS_SAMPLE           = 3,
            BET_TITLE                = 4,
            PEEK_SURRENDER           = 5,
            PEEK_CONTINUE            = 6,
            PEEK_NOTE                = 7,
            OPTION_HIT               = 8,
            OPTION_STAND             = 9,
            OPTION_SPLIT             = 10,
            OPTION_DOUBLE            = 11,
            OPTION_SURRENDER         = 12,
            NO_DEALER_BLACKJACK      = 13,
            ROUND                    = 14,
            BET                      = 15,
            CHIPS                    = 16,
            CUT_SCREEN               = 17,
            OUT_OF_CHIPS             = 18,
            BET_TOO_HIGH             = 19,
            THOUSANDS_SEPARATOR      = 20,
            DECIMAL_SEPARATOR        = 21,
            OUTCOME_SURRENDER        = 22,
            OUTCOME_PUSH             = 23,
            OUTCOME_BLACKJACK        = 24,
            OUTCOME_DEALER_BLACKJACK = 25,
            OUTCOME_BUST             = 26,
            OUTCOME_LOSE             = 27,
            OUTCOME_WIN              = 28,
            ERROR_TITLE              = 29,
            ERROR_CODE               = 30,
            MENU                     = 31,
            HELP_TITLE               = 32,
            HELP_TEXT                = 33,
            BACK                     = 34;

    /**
     * Entries are found by position, so their order must follow the ids above; inserting one
     * shifts every later id, and a saved messageId or outcome would then show a different text
     * after loading. OPTIONS_SAMPLE and OPTION_SURRENDER hold the same words, as do MENU and
     * HELP_TITLE, yet each id keeps its own entry.
     */
    private static final String[] TEXTS =
    {
        "OK",
        "Bet whole chips, from 1 up to your chips.",
        "New bet",
        "5 Surrender",
        "Your bet",
        "1 Surrender",
        "2 Continue",
        "BJ possible",
        "1 Hit",
        "2 Stand",
        "3 Split",
        "4 Double",
        "5 Surrender",
        "No dealer blackjack",
        "Round %",
        "Bet %",
        "Chips %",
        "New shoe",
        "Out of chips",
        "Bet too high",
        ",",
        ".",
        "Surrender %",
        "Push",
        "Blackjack %",
        "Dealer blackjack",
        "Bust",
        "Lose",
        "Win %",
        "Error",
        "Code %",
        "Help",
        "Help",
        "Keys 1-5 pick the option listed beside the cards; up and down scroll the table. "
            + "On the results any other key deals again with the same bet; New bet changes it.\n"
            + "Get closer to 21 than the dealer without going over. Aces count 1 or 11, "
            + "tens and faces 10. Blackjack pays 3:2, a win 1:1.\n"
            + "The dealer draws to 17 and hits a soft 17. With an ace or ten up you may "
            + "surrender before the dealer checks for blackjack. Double on any two cards, "
            + "split equal cards up to 3 times; split aces take one card each. "
            + "Five cards under 22 win. Surrender returns half the bet.",
        "Back"
    };

    /**
     * Returns the text as stored, with any '%' left in it; an id outside 0..34 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String get(int id)
    {
        return TEXTS[id];
    }

    public static String get(int id, int value)
    {
        // String.valueOf adds no separators, so get(ERROR_CODE, 300) gives "Code 300", the ending
        // the save-error tests look for.
        return get(id, String.valueOf(value));
    }

    /** Puts the value in place of the text's first '%'. */
    public static String get(int id, String value)
    {
        final String text = TEXTS[id];
        // Only the first '%' is replaced; any later one stays in the text.
        final int at = text.indexOf('%');
        // A text without '%', such as "Push", comes back unchanged and the value is dropped.
        if (at < 0) return text;
        // Example: "Bet %" with "100.00" finds '%' at 4 and builds "Bet " + "100.00" + "", that is
        // "Bet 100.00".
        return text.substring(0, at) + value + text.substring(at + 1);
    }
}
