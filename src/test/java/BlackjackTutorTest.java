/*
 * Plays whole rounds through the running MIDlet: each test starts a fresh phone through Phone,
 * rigs the shoe with known ranks, bets, presses keys and commands and compares the texts the table
 * draws. Cards go player, dealer, player, dealer, then to whoever draws, and the shoe wraps to its
 * first card. Screens are matched as the '|'-joined drawn texts, so a change of wording, drawing
 * order or chip format breaks these checks. A new game holds 100,000 chips and offers a bet of
 * 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The jobs of shared/jobs.md, played through the MIDlet in MicroEmulator. Ranks: 0 ace .. 12 king. */
public class BlackjackTutorTest
{
    /**
     * Passes when the texts appear as one run anywhere on the screen, so a check may name only the
     * part it is about.
     */
    private static void assertShows(String texts) throws Exception
    {
        final String screen = Phone.screen();
        assertTrue(screen + " lacks " + texts, screen.indexOf(texts) >= 0);
    }

    /** Starts a new game and deals the given shoe with the bet. */
    private static void deal(String bet, int... ranks) throws Exception
    {
        Phone.start();
        // Rigging before the bet matters: Phone.shoe clears every flag, so no shuffle is pending
        // and the bet deals at once, without the New shoe screen.
        Phone.shoe(ranks);
        Phone.bet(bet);
    }

    @Test
    public void newGameBetsShufflesBehindCutScreenAndDeals() throws Exception
    {
        Phone.start();
        assertEquals("100", ((TextBox) Phone.current()).getString());
        Phone.bet("100");
        // A new game's shoe is empty and flagged, so the bet first shows the cut screen while the
        // shoe is prepared.
        assertEquals("New shoe|", Phone.screen());
        while (CardRenderer.hasFlag(CardRenderer.FLAG_SHUFFLE)) Thread.sleep(10);
        // Known cards, so that no blackjack pays out by chance.
        Phone.shoe(1, 2, 3, 4);
        // The shoe is rigged only once the flag has cleared, because setMode stores its own shoe
        // before clearing the flag and could replace an earlier rigged one; OK on the cut screen
        // then deals.
        Phone.command("okCommand");
        assertShows("Round 1|Bet 100.00|");
        assertShows("Chips 99,900.00|");
    }

    @Test
    public void rejectedBetsShowMessageAndPreviousBet() throws Exception
    {
        Phone.start();
        final TextBox box = (TextBox) Phone.current();
        // Empty, zero, negative and one above the 100,000 chips: each is refused.
        final String[] bets = { "", "0", "-5", "100001" };
        for (int i = 0; i < bets.length; i++)
        {
            box.setString(bets[i]);
            Phone.command("okCommand");
            assertEquals(GameText.get(GameText.BET_MESSAGE), ((Alert) Phone.current()).getString());
            // The box goes back to the last accepted bet instead of keeping the refused entry.
            assertEquals("100", box.getString());
            Phone.command(Alert.DISMISS_COMMAND);
        }
        Phone.shoe(1, 2, 3, 4);
        Phone.bet("250");
        assertShows("Bet 250.00|");
    }

    @Test
    public void dealsPlayerDealerPlayerDealerAndDealerDrawsTo17() throws Exception
    {
        deal("100", 1, 2, 3, 4, 8);
        // The dealer's hole card (3) is face down: only its 5 shows, then the player's 2 and 4.
        assertEquals("Round 1|Bet 100.00|5|2|4|1 Hit|2 Stand|4 Double|5 Surrender|Chips 99,900.00|",
            Phone.screen());
        Phone.key(Canvas.KEY_NUM2);
        // The player stands on 6; the dealer turns up the 3, has 8, draws the 9 and stops at 17,
        // which beats 6.
        assertEquals("Round 1|Bet 100.00|3|5|9|17|2|4|6|Lose|Chips 99,900.00|", Phone.screen());
    }

    @Test
    public void dealerHitsSoft17() throws Exception
    {
        deal("100", 9, 0, 7, 5, 1);
        Phone.key(Canvas.KEY_NUM2);
        // The player stands on 10+8; the dealer's A+6 is a soft 17, so it hits, draws the 2 and
        // wins with 19.
        assertShows("A|6|2|19|10|8|18|Lose|Chips 99,900.00|");
    }

    @Test
    public void peekOffersSurrenderThenChecksForBlackjackAndKey5Surrenders() throws Exception
    {
        // Each round the dealer gets K then A, so the ace shows and the K is the hole card; in the
        // third round the hole card is a 5 instead.
        deal("1", 8, 12, 8, 0, 8, 12, 8, 0, 8, 4, 8, 0);
        assertShows("1 Surrender|2 Continue|BJ possible|");
        Phone.key(Canvas.KEY_NUM2);
        assertShows("Dealer blackjack|Chips 99,999.00|");
        Phone.key(Canvas.KEY_NUM0);
        Phone.key(Canvas.KEY_NUM1);
        assertShows("Surrender 0.50|Chips 99,998.50|");
        Phone.key(Canvas.KEY_NUM0);
        Phone.key(Canvas.KEY_NUM2);
        assertShows("No dealer blackjack|1 Hit|2 Stand|3 Split|");
        // Third round: no blackjack, the pair of nines may split, and key 5 still surrenders after
        // the peek.
        Phone.key(Canvas.KEY_NUM5);
        assertShows("Surrender 0.50|Chips 99,998.00|");
    }

    @Test
    public void hitEndsHandOnBustFiveCardsAnd21() throws Exception
    {
        // Three rounds: 10+6 hits the K and busts; 2+2 takes 2, 2 and 3, five cards worth 11,
        // which win; 10+5 hits the 6 to 21, ending the hand.
        deal("100", 9, 9, 5, 6, 12,   1, 9, 1, 7, 1, 1, 2,   9, 9, 4, 6, 5);
        Phone.key(Canvas.KEY_NUM1);
        assertShows("|Bust|Chips 99,900.00|");
        Phone.key(Canvas.KEY_NUM0);
        Phone.key(Canvas.KEY_NUM1);
        Phone.key(Canvas.KEY_NUM1);
        assertShows("1 Hit|2 Stand|");
        Phone.key(Canvas.KEY_NUM1);
        assertShows("|11|Win 100.00|Chips 100,000.00|");
        Phone.key(Canvas.KEY_NUM0);
        Phone.key(Canvas.KEY_NUM1);
        assertShows("|21|Win 100.00|Chips 100,100.00|");
    }

    @Test
    public void splitPlaysHandsInTurnAndDoublesAfterSplit() throws Exception
    {
        // Round 1 splits 8s against the dealer's 10+7: one hand doubles to 21, the other is 8+K,
        // 18. Round 2 splits A+A and each ace takes a 9.
        deal("100", 7, 9, 7, 6, 2, 9, 12,   0, 9, 0, 6, 8, 8);
        Phone.key(Canvas.KEY_NUM3);
        assertShows("1/2|");
        // The first hand doubles to 21 and ends; the second is still played.
        Phone.key(Canvas.KEY_NUM4);
        assertShows("2/2|");
        assertShows("1 Hit|2 Stand|");
        Phone.key(Canvas.KEY_NUM2);
        assertShows("|21|Win 200.00|");
        // 100,000 - 300 staked + 400 + 200 paid = 100,300.
        assertShows("|18|Win 100.00|Chips 100,300.00|");
        // Split aces stand at once.
        Phone.key(Canvas.KEY_NUM0);
        Phone.key(Canvas.KEY_NUM3);
        assertShows("|20|Win 100.00|A|9|20|Win 100.00|Chips 100,500.00|");
    }

    @Test
    public void splitsUpToThreeTimesAndScrollsTheTallTable() throws Exception
    {
        deal("100", 7, 9, 7, 6, 7, 9, 7, 9, 7, 9);
        Phone.key(Canvas.KEY_NUM3);
        Phone.key(Canvas.KEY_NUM3);
        Phone.key(Canvas.KEY_NUM3);
        assertShows("1/4|");
        // Three splits reach the limit, so Split is no longer offered.
        assertFalse(Phone.screen().indexOf("3 Split") >= 0);
        for (int i = 0; i < 4; i++) Phone.key(Canvas.KEY_NUM2);
        assertShows("Lose|");
        final int top = Phone.firstTextY;
        // One step down moves the first text up; two steps up must stop at the top, at 0.
        Phone.key(Phone.canvas().getKeyCode(Canvas.DOWN));
        Phone.screen();
        assertTrue(Phone.firstTextY < top);
        Phone.key(Phone.canvas().getKeyCode(Canvas.UP));
        Phone.key(Phone.canvas().getKeyCode(Canvas.UP));
        Phone.screen();
        assertEquals(0, Phone.firstTextY);
    }

    @Test
    public void doubleTakesOneCardAndBlackjackPays3To2() throws Exception
    {
        deal("100", 4, 9, 5, 6, 12,   0, 8, 12, 6);
        Phone.key(Canvas.KEY_NUM4);
        // 5+6 doubles, takes the K alone and wins 200 on 200 staked: 99,900 - 100 + 400 = 100,200.
        assertShows("|21|Win 200.00|Chips 100,200.00|");
        Phone.key(Canvas.KEY_NUM0);
        // A+K pays 150 on a bet of 100, that is 3:2.
        assertShows("Blackjack 150.00|Chips 100,350.00|");
    }

    @Test
    public void nextRoundKeepsTheBetAndNewBetGoesBackToTheBox() throws Exception
    {
        deal("300", 0, 8, 12, 6,   1, 2, 3, 4);
        // Round 1 is a blackjack; key 0 deals round 2 from the wrapped shoe with the bet kept.
        Phone.key(Canvas.KEY_NUM0);
        assertShows("Round 2|Bet 300.00|");
        Phone.key(Canvas.KEY_NUM5);
        Phone.command("backCommand");
        assertEquals("300", ((TextBox) Phone.current()).getString());
    }

    @Test
    public void betAboveTheChipsOrNoChipsLeftStopsTheGame() throws Exception
    {
        // 10+7 stands against the dealer's 10+8 and loses 60,000, so the next deal asks more than
        // the 40,000 left.
        deal("60000", 9, 9, 6, 7);
        Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_NUM0);
        assertEquals("Bet too high|Chips 40,000.00|", Phone.screen());
        Phone.command("backCommand");
        Phone.bet("40000");
        Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_NUM0);
        assertEquals("Out of chips|Chips 0.00|", Phone.screen());
    }

    @Test
    public void helpOpensAndBackReturnsToTheSameTable() throws Exception
    {
        deal("100", 1, 2, 3, 4);
        final String table = Phone.screen();
        Phone.command(GameCanvas.menuCommand);
        final Form help = (Form) Phone.current();
        // Back goes straight to the MIDlet's listener, as the help Form's command would.
        Phone.midlet.commandAction(new Command("Back", Command.BACK, 1), help);
        assertEquals(table, Phone.screen());
    }

    @Test
    public void closingSavesTheGameAndTheNextStartResumesIt() throws Exception
    {
        deal("100", 9, 9, 2, 6, 3, 4);
        Phone.key(Canvas.KEY_NUM1);
        final String hand = Phone.screen();
        // Closing saves the hand in play, 10+3 having hit the 4 to 17; after starting again the
        // same table must show.
        Phone.restart();
        assertEquals(hand, Phone.screen());
        // On the results the round is not paid again.
        Phone.key(Canvas.KEY_NUM2);
        final String results = Phone.screen();
        Phone.restart();
        assertEquals(results, Phone.screen());
        Phone.command("backCommand");
        Phone.restart();
        // After New bet, the saved state resumes as the bet box holding the last bet.
        assertEquals("100", ((TextBox) Phone.current()).getString());
    }

    @Test
    public void unreadableSaveIsReportedAndANewGameStarts() throws Exception
    {
        Phone.start();
        Phone.bet("500");
        while (CardRenderer.hasFlag(CardRenderer.FLAG_SHUFFLE)) Thread.sleep(10);
        // OK is pressed only after the shuffle is done, dealing the round that the close then
        // saves.
        Phone.command("okCommand");
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // The saved game, shoe and all, is cut short.
        final RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("BlackjackTutor", false);
        final int id = store.enumerateRecords(null, null, false).nextRecordId();
        // Cutting the record to 200 bytes leaves less than the 312 bytes of the six-deck shoe
        // alone, so loading must fail.
        store.setRecord(id, store.getRecord(id), 0, 200);
        store.closeRecordStore();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.attach();
        // The read failure is reported with code 300 before the first screen.
        assertTrue(((Alert) Phone.current()).getString().endsWith("Code 300"));
        Phone.command(Alert.DISMISS_COMMAND);
        // A new game starts with the opening bet of 100, not the saved 500.
        assertEquals("100", ((TextBox) Phone.current()).getString());
    }

    @Test
    public void unwritableSaveIsReported() throws Exception
    {
        Phone.start();
        // A second handler whose save always fails, registered beside the MIDlet's own.
        RecordStorage.addHandler(new RecordHandler()
        {
            public int getRecordType()
            {
                return 2;
            }

            public void loadRecord(DataInputStream in) {}

            public boolean saveRecord(DataOutputStream out) throws IOException
            {
                throw new IOException("full");
            }
        });
        Phone.midlet.destroyApp(true);
        // The write failure is reported with code 400.
        assertTrue(((Alert) Phone.current()).getString().endsWith("Code 400"));
        // Drops the failing handler before the next test closes this phone.
        new RecordStorage(Phone.midlet, "BlackjackTutor");
    }
}
