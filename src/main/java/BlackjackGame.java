import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BlackjackGame implements Runnable
{
    /** Instance used to run the background thread. */
    private static BlackjackGame INSTANCE;

    private static GameCanvas cv;
    private static BlackjackTutorMIDlet midlet;

    // Main options -- loaded from MIDlet at startup.
    private static final int extraCards = 5 - 1;
    private static int textX;
    private static int mode;
    private static boolean hitSoft17;
    private static int doubleRule;
    private static boolean allowDoubleAfterSplit;
    private static int maxSplits;
    private static boolean hitSplitAces;
    private static boolean checkBlackjackFirst;
    private static int dealerRule;
    private static int standThreshold;

    // States
    private static final int
            STATE_BET            = 50,
            STATE_CUT            = 51,
            STATE_DEAL           = 52,
            STATE_DEALER_PEEK    = 53,
            STATE_OPTIONS_PEEK   = 54,
            STATE_CHECK_BLACKJACK= 55,
            STATE_OPTIONS        = 56,
            STATE_NEXT_HAND      = 57,
            STATE_PLAY_DEALER    = 58,
            STATE_DONE           = 59,
            STATE_NO_MONEY       = 60;

    // Player actions and hand results; a finished hand keeps the code of the action that ended it.
    static final int
            ACTION_DEAL             = 0,
            ACTION_HIT              = 1,
            ACTION_STAND            = 2,
            ACTION_SPLIT            = 3,
            ACTION_DOUBLE           = 4,
            ACTION_SURRENDER        = 5,
            RESULT_BLACKJACK        = 6,
            RESULT_BUSTED           = 7,
            ACTION_DEALER_PLAY      = 8,
            RESULT_DEALER_BLACKJACK = 9,
            RESULT_CARD_LIMIT       = 10;
    
    /**
     * The numeric order of the STATE_ constants matters: paint and drawHand test ranges such as
     * STATE_DEAL..STATE_PLAY_DEALER and "state < STATE_PLAY_DEALER".
     */
    private static int state;

    private static TextBox betBox;

    // Variables updated during the game.
    private static int chips;
    private static int bet;
    private static int roundCount;
    private static Hand currentHand;
    private static Hand dealerHand;
    private static Hand[] playerHands;
    private static int lastHandIndex;
    private static int handIndex;
    private static int messageId;
    private static boolean canHit;
    private static boolean canStand;
    private static boolean canSplit;
    private static boolean canDouble;
    private static boolean canSurrender;

    // Screen-specific geometry variables
    private static int width, height, contentHeight, scrollY;

    // Commands.
    private static Command okCommand, backCommand;

    /** Game initialization routine. */
    public BlackjackGame(final BlackjackTutorMIDlet parent, final GameCanvas canvas)
    {
        midlet = parent;
        cv = canvas;
        INSTANCE = this;

        width = cv.getWidth();
        height = cv.getHeight();

        // Allocate hands.
        dealerHand = new Hand();
        // Split hands live in this fixed array; since canSplit needs lastHandIndex < maxSplits,
        // maxSplits must be at most 3 to keep indexes in range.
        playerHands = new Hand[4];
        for (int i = 0; i < playerHands.length; i++) playerHands[i] = new Hand();

        okCommand = new Command(GameText.get(GameText.OK), Command.OK, 1);
        backCommand = new Command(GameText.get(GameText.NEW_BET), Command.SCREEN, 1);
    }

    /** Saves the state of the game as a stream of bytes. */
    public void saveState(final DataOutputStream out) throws IOException
    {
        // Save global options.
        out.writeByte(mode);
        out.writeBoolean(hitSoft17);
        out.writeByte(doubleRule);
        out.writeBoolean(allowDoubleAfterSplit);
        out.writeByte(maxSplits);
        out.writeBoolean(hitSplitAces);
        out.writeBoolean(checkBlackjackFirst);
        out.writeByte(dealerRule);
        out.writeByte(standThreshold);

        // Fields go out in a fixed order that loadState must read back identically. Byte-written
        // values must fit a signed byte; messageId -1 round-trips as -1.
        out.writeByte(state);
        out.writeInt(chips);
        out.writeInt(bet);
        out.writeInt(roundCount);
        out.writeByte(lastHandIndex);
        out.writeByte(handIndex);
        out.writeByte(messageId);

        out.writeBoolean(canHit);
        out.writeBoolean(canStand);
        out.writeBoolean(canSplit);
        out.writeBoolean(canDouble);
        out.writeBoolean(canSurrender);

        // Shorts limit both values to -32768..32767 pixels.
        out.writeShort(contentHeight);
        out.writeShort(scrollY);

        // Save the hands.
        dealerHand.write(out);
        for (int i = 0; i <= lastHandIndex; i++) playerHands[i].write(out);
        
        CardRenderer.writeState(out);
    }

    public void loadState(final DataInputStream in) throws IOException
    {
        // Read global options.
        mode = in.readByte();
        hitSoft17 = in.readBoolean();
        doubleRule = in.readByte();
        allowDoubleAfterSplit = in.readBoolean();
        maxSplits = in.readByte();
        hitSplitAces = in.readBoolean();
        checkBlackjackFirst = in.readBoolean();
        dealerRule = in.readByte();
        standThreshold = in.readByte();

        // Same order as saveState. Changing either side without the other corrupts every later
        // field.
        state = in.readByte();
        chips = in.readInt();
        bet = in.readInt();
        roundCount = in.readInt();
        lastHandIndex = in.readByte();
        handIndex = in.readByte();
        messageId = in.readByte();

        canHit = in.readBoolean();
        canStand = in.readBoolean();
        canSplit = in.readBoolean();
        canDouble = in.readBoolean();
        canSurrender = in.readBoolean();

        contentHeight = in.readShort();
        scrollY = in.readShort();

        // Restore the hands.
        dealerHand.read(in);
        // The hand count depends on lastHandIndex having been read above, so it must stay ahead of
        // this loop.
        for (int i = 0; i <= lastHandIndex; i++) playerHands[i].read(in);
        // currentHand is not saved; it is rebuilt from handIndex, which must lie within
        // 0..lastHandIndex.
        currentHand = playerHands[handIndex];

        CardRenderer.readState(in);
    }


    /** Rebuilds the bet input and re-enters the current state. */
    static protected void refresh()
    {
        prepareBetInput();
        enterState(state);
    }

    /** Resets the game to its initial state. */
    static protected void resetGame()
    {
        mode = midlet.defaultMode;
        hitSoft17 = midlet.defaultHitSoft17;
        doubleRule = midlet.defaultDoubleRule;
        allowDoubleAfterSplit = midlet.defaultAllowDouble;
        maxSplits = midlet.defaultMaxSplits;
        hitSplitAces = midlet.defaultHitSplitAces;
        checkBlackjackFirst = midlet.defaultCheckBlackjack;
        dealerRule = midlet.defaultDealerRule;
        standThreshold = midlet.defaultStandThreshold;

        CardRenderer.init();

        // Initialize the bet (1/1000 of the player's total chips).
        chips = 1;
        for (int i = 0; i < midlet.maxBetDigits; i++) chips *= 10;
        bet = chips / 1000;
        if (bet <= 0) bet = 1;
        bet *= 100;
        chips *= 100;

        roundCount = 0;

        // Prepare the TextBox for bet entry and enter the initial bet input state.
        prepareBetInput();
        enterState(STATE_BET);
    }

    /** Prepares the bet input TextBox. */
    private static void prepareBetInput()
    {
        CardRenderer.setLayout(width, height / 2, 6);
        CardRenderer.setStyle(2, -1, 0);

        // Center the option texts in the space beside two cards.
        final int widthBesideCards = width - (CardRenderer.cardWidth * 2 - 1);
        // The sample option text is centered in the width left beside two overlapping cards.
        textX = (widthBesideCards - midlet.font.stringWidth(GameText.get(GameText.OPTIONS_SAMPLE))) / 2;
        
        // Holds at most maxBetDigits + 1 characters.
        betBox = new TextBox(GameText.get(GameText.BET_TITLE), "0", midlet.maxBetDigits + 1, TextField.NUMERIC);
        betBox.addCommand(okCommand);
        betBox.setCommandListener(cv);
    }

    /** Transits to a given state, performing state-specific startup tasks.  */
    private static void enterState(int newState)
    {
        // Commands are cleared on every transition, so only the commands the new state adds are
        // shown.
        cv.removeCommand(backCommand);
        cv.removeCommand(GameCanvas.menuCommand);
        state = newState;
        switch (state)
        {
            case STATE_BET:
                // Reset the bet input box and show it.
                betBox.setString(String.valueOf(bet / 100));
                BlackjackTutorMIDlet.showBox(betBox);
                break;

            case STATE_CUT:
                // Not enough chips for the bet.
                if (bet > chips)
                {
                    enterState(STATE_NO_MONEY);
                    break;
                }
                // Prepare the cards in a background thread; the player confirms with OK.
                if (CardRenderer.hasFlag(CardRenderer.FLAG_SHUFFLE))
                {
                    cv.repaintAll();
                    // run() adds okCommand when it finishes; handleCommand then moves on to
                    // STATE_DEAL.
                    new Thread(INSTANCE).start();
                    break;
                }
                // Otherwise go straight to the initial deal.
                state = STATE_DEAL;
            case STATE_DEAL:
                // Initial deal.
                applyAction(ACTION_DEAL);
                break;

            case STATE_DEALER_PEEK:
                // With dealer rule 2, offer the peek options when the dealer's second card
                // is an ace (0) or a ten (9).
                if (dealerRule == 2)
                {
                    final int upCard = CardRenderer.getCardValue(dealerHand.cards, 1);
                    if (upCard == 0 || upCard == 9)
                    {
                        enterState(STATE_OPTIONS_PEEK);
                        return;
                    }
                }
                // Falls through with the state already set, like the STATE_CUT case.
                state = STATE_CHECK_BLACKJACK;
            case STATE_CHECK_BLACKJACK:
                // If the dealer has a blackjack, finish the round, otherwise proceed
                // to the options.
                if (checkBlackjack()) finishHand(RESULT_DEALER_BLACKJACK);
                else updateOptions();
                break;

            case STATE_OPTIONS_PEEK:
                // Display the options.
                layoutScreen();
                cv.addCommand(GameCanvas.menuCommand);
                cv.repaintAll();
                break;

            case STATE_OPTIONS:
                // Display the options.
                layoutScreen();
                cv.addCommand(GameCanvas.menuCommand);
                cv.repaintAll();
                break;

            case STATE_NEXT_HAND:
                if (handIndex < lastHandIndex)
                {
                    // More hands to play.
                    handIndex++;
                    currentHand = playerHands[handIndex];
                    // A positive state marks a hand already finished, such as the second hand of
                    // split aces, so it is skipped by recursing to the next hand.
                    if (currentHand.state > 0) enterState(STATE_NEXT_HAND);
                    else updateOptions();
                }
                else
                {
                    // Skip the dealer's turn if no hand needs it.
                    for (int i = 0; i <= lastHandIndex; i++)
                    {
                        final int handState = playerHands[i].state;
                        if (handState != RESULT_BUSTED && handState != ACTION_SURRENDER &&
                            handState != RESULT_BLACKJACK && handState != RESULT_DEALER_BLACKJACK &&
                                handState != RESULT_CARD_LIMIT)
                        {
                            enterState(STATE_PLAY_DEALER);
                            break;
                        }
                    }
                    // The state stays STATE_NEXT_HAND only when every hand was already settled
                    // and the dealer's turn was never entered.
                    if (state == STATE_NEXT_HAND)
                    {
                        playDealer();
                        enterState(STATE_DONE);
                    }
                }
                break;

            case STATE_PLAY_DEALER:
                // Play the dealer's hand.
                applyAction(ACTION_DEALER_PLAY);
                cv.repaintAll();
                break;

            case STATE_DONE:
                // The round was settled before; refresh() re-enters this state to show it again.
                layoutScreen();
                cv.addCommand(backCommand);
                cv.addCommand(GameCanvas.menuCommand);
                cv.repaintAll();
                break;

            case STATE_NO_MONEY:
                // Back to betting is offered only while at least 1.00 (100 hundredths), the
                // smallest bet, remains.
                if (chips >= 100) cv.addCommand(backCommand);
                cv.addCommand(GameCanvas.menuCommand);
                cv.repaintAll();
                break;
        }
    }

    /** Prepares the cards for the chosen mode in the background, then enables OK. */
    public void run()
    {
        CardRenderer.setMode(mode);
        cv.addCommand(okCommand);
        // Asks for garbage collection after the mode's cards are prepared.
        System.gc();
    }

    /** Applies a player action, which usually transits the game to a new state. */
    private static void applyAction(int action)
    {
        switch (action)
        {
            case ACTION_DEAL:
                // Reset the current position, the player hand and the dealer's hand.
                roundCount++;
                lastHandIndex = handIndex = 0;
                currentHand = playerHands[handIndex];
                // The dealer's hand carries no bet.
                dealerHand.reset(0);
                currentHand.reset(bet);

                // Remove the bet from the player's chips, give the player and the dealer 2 cards each.
                chips -= bet;
                currentHand.dealCard();
                dealerHand.dealCard();
                currentHand.dealCard();
                dealerHand.dealCard();
                enterState(STATE_DEALER_PEEK);
                break;

            case ACTION_HIT:
                currentHand.dealCard();
                updateOptions();
                break;

            case ACTION_STAND:
                finishHand(action);
                break;

            case ACTION_SPLIT:
                // Pay for the new hand bet and move a card to the new hand.
                chips -= bet;
                lastHandIndex++;
                currentHand.dealTo(playerHands[lastHandIndex], bet);

                // Split aces stand at once unless hitSplitAces is set.
                if (!hitSplitAces && CardRenderer.getCardValue(currentHand.cards, 0) == 0)
                {
                    // The new hand is marked finished here, so STATE_NEXT_HAND skips it after the
                    // current hand is finished.
                    playerHands[lastHandIndex].state = ACTION_STAND;
                    playerHands[lastHandIndex].computeTotals();
                    finishHand(ACTION_STAND);
                    return;
                }
                updateOptions();
                break;

            case ACTION_DOUBLE:
                final Hand doubledHand = currentHand;
                chips -= bet;
                currentHand.bet += bet;
                currentHand.dealCard();
                updateOptions();
                // When updateOptions already finished the hand (bust, card limit or 21), canHit is
                // cleared, or the next split hand is current: either way it is not finished again.
                if (canHit && currentHand == doubledHand) finishHand(action);
                break;

            case ACTION_SURRENDER:
                // Return half the bet to the player's chips, mark the hand as surrendered and go next.
                chips += (currentHand.bet / 2);
                currentHand.bet /= 2;
                finishHand(action);
                break;

            case ACTION_DEALER_PLAY:
                // The dealer draws until his best total is at least 17; when hitSoft17 is set he
                // also draws on a soft 17, standing on a hard 17 or any 18 and up.
                while (true)
                {
                    dealerHand.computeTotals();
                    if (hitSoft17 ? dealerHand.handTotal >= 17 || dealerHand.bestTotal >= 18
                                  : dealerHand.bestTotal >= 17) break;
                    dealerHand.dealCard();
                }
                playDealer();
                enterState(STATE_DONE);
                break;
        }
    }

    /** Determines whether the game needs to finish because of a dealer's
     *  blackjack. Returns true if the round is finished. */
    private static boolean checkBlackjack()
    {
        // Clear the message line.
        messageId = -1;
        
        // Check only when checking for dealer blackjack is enabled.
        if (!checkBlackjackFirst) return false;

        final int card1 = CardRenderer.getCardValue(dealerHand.cards, 0);
        final int card2 = CardRenderer.getCardValue(dealerHand.cards, 1);

        // Check only if the dealer's second card is an ace (0) or a ten (9).
        if (card2 != 0 && card2 != 9) return false;

        // See if this is a blackjack.
        final boolean blackjack = (card1 == 0 && card2 == 9 ||
                                   card1 == 9 && card2 == 0);
        if (!blackjack)
        {
            // Tell the player that the dealer has no blackjack.
            messageId = GameText.NO_DEALER_BLACKJACK;
        }
        return blackjack;
    }

    /** Updates the player's options based on the game rules, the number
     *  of splits so far and the available money. */
    private static void updateOptions()
    {
        // Hit and stand are always offered; finishHand clears them if the hand ends below.
        canHit = true;
        canStand = true;
        if (currentHand.cardCount > 2)
        {
            // No split, double or surrender after the first two cards.
            canSplit = false;
            canDouble = false;
            canSurrender = false;

            // Finish the hand if the player busts, reaches the card limit or has 21.
            currentHand.computeTotals();
            if (currentHand.handTotal > 21)
            {
                finishHand(RESULT_BUSTED);
                return;
            }
            else if (standThreshold > 0 && lastHandIndex <= 0 && currentHand.cardCount >= standThreshold + extraCards)
            {
                finishHand(RESULT_CARD_LIMIT);
                return;
            }
            else if (currentHand.bestTotal == 21)
            {
                // Reaching 21 stands the hand automatically.
                finishHand(ACTION_STAND);
                return;
            }
        }
        else
        {
            // Surrender is offered unless dealer rule 0 is in use.
            canSurrender = dealerRule != 0;

            canDouble = false;
            // Card values run from 0 (ace) to 9 (ten).
            final int card1 = CardRenderer.getCardValue(currentHand.cards, 0);
            final int card2 = CardRenderer.getCardValue(currentHand.cards, 1);
            // Card values are one below the pip count, so 2 is added: a 5 and a 6 (4 and 5) give
            // 11. An ace counts as 1 here.
            final int total = card1 + card2 + 2;
            if (card1 == 0 && card2 == 9 ||
                card1 == 9 && card2 == 0)
            {
                finishHand(RESULT_BLACKJACK);
                return;
            }

            // Doubling needs the chips for another bet and, after a split, double-after-split.
            // doubleRule selects the totals that may be doubled.
            if (chips >= bet && (allowDoubleAfterSplit || lastHandIndex <= 0))
            {
                if (doubleRule == 1) canDouble = true;
                else if (doubleRule == 2 && total <= 11) canDouble = true;
                else if (doubleRule == 3 && total >= 9 && total <= 11) canDouble = true;
                else if (doubleRule == 4 && total >= 10 && total <= 11) canDouble = true;
                else canDouble = false;
            }

            // Split is possible only when two cards are equals and the player can
            // afford an extra bet and the maximum split hands limit is not reached.
            canSplit = card1 == card2 && chips >= bet && lastHandIndex < maxSplits;
        }
        enterState(STATE_OPTIONS);
    }

    /** Finishes the current hand (sets its state and computes the total),
     *  and proceeds to the next hand to be played. */
    private static void finishHand(final int newState)
    {
        currentHand.state = newState;
        // Clearing every option makes layoutScreen and paint list no choices for a finished hand.
        canHit = canStand = canSplit = canDouble = canSurrender = false;
        currentHand.computeTotals();
        enterState(STATE_NEXT_HAND);
    }

    /** Settles all player hands against the dealer's hand. */
    private static void playDealer()
    {
        // Compute the dealer totals.
        dealerHand.computeTotals();

        // Settle the round for each hand.
        for (int i = 0; i <= lastHandIndex; i++)
        {
            currentHand = playerHands[i];
            // currentHand is left pointing at the last hand once settling is done.
            final int total = currentHand.settle(dealerHand);
            chips += (currentHand.payout + total);
        }
    }

    /** Handles a key press event. */
    protected static void handleKey(final int key)
    {
        final int gameAction = cv.getGameAction(key);

        if (state == STATE_OPTIONS_PEEK)
        {
            // Key 1 surrenders, key 2 continues the round.
            if (key == Canvas.KEY_NUM1) applyAction(ACTION_SURRENDER);
            else if (key == Canvas.KEY_NUM2) enterState(STATE_CHECK_BLACKJACK);
            else handleScroll(gameAction);
        }
        else if (state == STATE_OPTIONS)
        {
            // Select the option depending on the entered key and limit it to [1-5].
            final int option = key - Canvas.KEY_NUM1;
            if (option == 0 && canHit) applyAction(ACTION_HIT);
            else if (option == 1 && canStand) applyAction(ACTION_STAND);
            else if (option == 2 && canSplit) applyAction(ACTION_SPLIT);
            else if (option == 3 && canDouble) applyAction(ACTION_DOUBLE);
            else if (option == 4 && canSurrender) applyAction(ACTION_SURRENDER);
            else handleScroll(gameAction);
        }
        else if (state == STATE_DONE)
        {
            if (handleScroll(gameAction)) return;
            // Any key that does not scroll starts the next round. STATE_CUT rechecks the bet
            // against the chips first.
            enterState(STATE_CUT);
        }
    }

    /** A sub-handler called on scroll to scroll the visible content. */
    private static boolean handleScroll(final int gameAction)
    {
        // If the entire content fits in the canvas -- no scroll.
        final int maxScrollY = height - contentHeight;
        if (maxScrollY >= 0) return false;

        if (gameAction == Canvas.UP)
        {
            // Scroll up, stopping at the top.
            scrollY += height / 5;
            if (scrollY > 0) scrollY = 0;
            cv.repaintAll();
            return true;
        }
        else if (gameAction == Canvas.DOWN)
        {
            // Scroll down, stopping at the bottom.
            scrollY -= height / 5;
            if (scrollY < maxScrollY) scrollY = maxScrollY;
            cv.repaintAll();
            return true;
        }
        return false;
    }

    /** Handles a command from the canvas or the bet TextBox. */
    static public void handleCommand(final Command c)
    {
        // OK confirms the bet, or starts the deal once the cards are prepared.
        if (c == okCommand)
        {
            if (state == STATE_BET)
            {
                // Cache the bet.
                final String userInput = betBox.getString();
                if (StringUtils.isEmpty(userInput) || userInput.equals("-"))
                {
                    midlet.showMessage(GameText.BET_MESSAGE);
                    betBox.setString(String.valueOf(bet / 100));
                }
                else
                {
                    // Entry is in whole chips and is scaled to hundredths. Zero or negative
                    // values, and amounts above the chips, are rejected and the previous bet is
                    // shown again.
                    final int newBet = Integer.parseInt(userInput) * 100;
                    if (newBet > 0 && newBet <= chips)
                    {
                        bet = newBet;
                        enterState(STATE_CUT);
                    }
                    else
                    {
                        midlet.showMessage(GameText.BET_MESSAGE);
                        betBox.setString(String.valueOf(bet / 100));
                    }
                }
            }
            else if (state == STATE_CUT)
            {
                // OK is removed so it cannot start a second deal; run() adds it again when the
                // next round's cards are ready.
                cv.removeCommand(okCommand);
                enterState(STATE_DEAL);
            }
        }
        else if (c == backCommand)
        {
            enterState(STATE_BET);
        }
        else if (c == GameCanvas.menuCommand)
        {
            midlet.showHelp();
        }
    }

    /** Formats an amount given in hundredths, grouping the thousands of the
     *  integral part. For example, 1234567 gives "12,345.67" when the
     *  separators are ',' and '.'. */
    private static String formatChips(int n)
    {
        final StringBuffer buffer = new StringBuffer(15);
        // Java division truncates toward zero, so for -5 both parts come out as 0 and -5; negating
        // them gives "-0.05".
        int intPart = n / 100, fracPart = n % 100;

        // Handle negative chips.
        if (n < 0)
        {
            intPart = -intPart;
            fracPart = -fracPart;
        }

        if (intPart != 0)
        {
            int digitCount = 0;
            final String separator = GameText.get(GameText.THOUSANDS_SEPARATOR);
            while (intPart > 0)
            {
                buffer.insert(0, intPart % 10);
                digitCount++;
                intPart /= 10;
                // The separator goes in only when more digits follow, so 100000 gives "1,000.00"
                // with no leading separator.
                if (digitCount % 3 == 0 && intPart > 0) buffer.insert(0, separator);
            }
        }
        else buffer.append('0');

        buffer.append(GameText.get(GameText.DECIMAL_SEPARATOR));
        // A single-digit fraction is padded, so 5 hundredths prints as "05".
        if (fracPart < 10) buffer.append('0');
        buffer.append(fracPart);

        // Prepend a negative sign if the chips are less than 0.
        if (n < 0) buffer.insert(0, '-');

        return buffer.toString();
    }

    /** Updates the variables needed to layout the content on the screen,
     *  such that the canvas is correctly repainted in any state. */
    private static void layoutScreen()
    {
        final int fontHeight = midlet.font.getHeight();

        // Compute the height of the available options.
        int optionsHeight = 0;
        if (state == STATE_OPTIONS_PEEK)
        {
            optionsHeight = 3 * fontHeight;
        }
        else
        {
            if (canHit) optionsHeight += fontHeight;
            if (canStand) optionsHeight += fontHeight;
            if (canSplit) optionsHeight += fontHeight;
            if (canDouble) optionsHeight += fontHeight;
            if (canSurrender) optionsHeight += fontHeight;
        }

        // Compute the total content height, including info in the top corners.
        contentHeight = 3 * fontHeight +
                Math.max(2 * (CardRenderer.cardHeight + 1), optionsHeight);

        // Add space for the message line, if there is one.
        if (state == STATE_OPTIONS && messageId >= 0) contentHeight += fontHeight;

        // Add space for all players' hands in the final comparison.
        if (state == STATE_DONE)
        {
            // In the final view each extra split hand adds a card row plus a result line.
            contentHeight += fontHeight + (CardRenderer.cardHeight + 1 + fontHeight) * lastHandIndex;
        }

        // Start at the top, or scrolled down by up to two lines when the
        // content doesn't fit on the screen.
        scrollY = 0;
        if (contentHeight > height)
            scrollY = Math.max(height - contentHeight, -2 * fontHeight);
    }

    /** Paints the canvas on the graphics context. */
    protected void paint(Graphics g)
            {
        // In the cut state only a single centered message is shown.
        if (state == STATE_CUT)
        {
            g.setFont(midlet.titleFont);
            g.drawString(GameText.get(GameText.CUT_SCREEN), width / 2, height / 2,
                Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

        final Font font = midlet.font;
        final int fontHeight = font.getHeight();
        int y = 0;

        g.setColor(0);
        g.setFont(font);

        // Display a message if the player has no money.
        if (state == STATE_NO_MONEY)
        {
            final int centerX = width / 2, centerY = height / 2;
            if (chips < 100) g.drawString(GameText.get(GameText.OUT_OF_CHIPS), centerX, centerY -
                   fontHeight, Graphics.BASELINE | Graphics.HCENTER);
            else g.drawString(GameText.get(GameText.BET_TOO_HIGH), centerX, centerY -
                   fontHeight, Graphics.BASELINE | Graphics.HCENTER);
            g.drawString(GameText.get(GameText.CHIPS, formatChips(chips)), centerX,
                   centerY, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

        // Shift by the scroll offset.
        g.translate(0, scrollY);

        // Display the corner items -- round#, bet and hand# of last hand#.
        g.drawString(GameText.get(GameText.ROUND, roundCount), 0, y,
           Graphics.TOP | Graphics.LEFT);
        y += fontHeight;

        g.drawString(GameText.get(GameText.BET, formatChips(bet)), 0, y, Graphics.TOP
           | Graphics.LEFT);
        y += fontHeight;
        if (lastHandIndex > 0 && state == STATE_OPTIONS)
        {
            g.drawString((handIndex + 1) + "/" + (lastHandIndex + 1), width, y, Graphics.TOP
            | Graphics.RIGHT);
        }

        // Display the dealer hand.
        drawHand(g, false, dealerHand, 0, y);
        y += CardRenderer.cardHeight + 1;

        // Draw the player's current hand.
        if (state >= STATE_DEAL && state <= STATE_PLAY_DEALER)
        {
            drawHand(g, true, currentHand, 0, y);
            y += CardRenderer.cardHeight + 1;
        }

        // Display the peek options beside the dealer's hand.
        if (state == STATE_OPTIONS_PEEK)
        {
            // Option text starts right after the dealer's overlapping cards, offset by textX.
            int tX = (CardRenderer.cardWidth - 1) * dealerHand.cardCount + textX;
            int tY = fontHeight * 2;
            g.setColor(0x00FF0000);
            g.drawString(GameText.get(GameText.PEEK_SURRENDER), tX, tY,
               Graphics.TOP | Graphics.LEFT);
            tY += fontHeight;

            g.drawString(GameText.get(GameText.PEEK_CONTINUE), tX, tY,
               Graphics.TOP | Graphics.LEFT);
            tY += fontHeight;

            g.drawString(GameText.get(GameText.PEEK_NOTE), tX, tY,
               Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
        }

        // Display the player options.
        else if (state == STATE_OPTIONS)
        {
            // The chips line goes to the bottom, with the message line above it.
            y = contentHeight - fontHeight;

            // Show a message line, if there is one.
            if (messageId >= 0) g.drawString(GameText.get(messageId),
                0, y - fontHeight, Graphics.TOP | Graphics.LEFT);

            int tX = (CardRenderer.cardWidth - 1) * dealerHand.cardCount + textX;
            int tY = fontHeight * 2;
            if (canHit)
            {
                g.drawString(GameText.get(GameText.OPTION_HIT), tX, tY,
                   Graphics.TOP | Graphics.LEFT);
                tY += fontHeight;
            }
            if (canStand)
            {
                g.drawString(GameText.get(GameText.OPTION_STAND), tX, tY,
                   Graphics.TOP | Graphics.LEFT);
                tY += fontHeight;
            }
            if (canSplit)
            {
                g.drawString(GameText.get(GameText.OPTION_SPLIT), tX, tY,
                   Graphics.TOP | Graphics.LEFT);
                tY += fontHeight;
            }
            if (canDouble)
            {
                g.drawString(GameText.get(GameText.OPTION_DOUBLE), tX, tY,
                   Graphics.TOP | Graphics.LEFT);
                tY += fontHeight;
            }
            if (canSurrender)
            {
                g.drawString(GameText.get(GameText.OPTION_SURRENDER), tX, tY,
                   Graphics.TOP | Graphics.LEFT);
            }
        }

        if (state == STATE_DONE)
        {
            // Display all hands with their results.
            for (int index = 0; index <= lastHandIndex; index++)
            {
                // paint reassigns currentHand while it draws the final results.
                currentHand = playerHands[index];
                drawHand(g, true, currentHand, 0, y);
                y += CardRenderer.cardHeight + 1;

                // Show the outcome and payout.
                g.drawString(GameText.get(currentHand.outcome, formatChips(currentHand.payout)),
                    0, y, Graphics.TOP | Graphics.LEFT);
                y += fontHeight;
            }
        }

        // Draw the player's available chips.
        g.drawString(GameText.get(GameText.CHIPS, formatChips(chips)), 0, y,
           Graphics.TOP | Graphics.LEFT);

        // Reset the drawing origin.
        g.translate(0, 0);
    }

    /** Draws a hand. The dealer's first card stays hidden until the dealer plays. */
    private static void drawHand(Graphics g, boolean showHand, Hand hand, int x, int y)
    {
        // Compute the maximum distance between adjacent cards in the hand.
        // If there is lack of space, adjust the maximum card distance.
        int xOffset = CardRenderer.cardWidth - 1;

        final String str = String.valueOf(hand.bestTotal);
        final int strWidth = g.getFont().stringWidth(str) + 2;

        // Each card must be visible to the left of the next.
        if (xOffset * (hand.cardCount) + strWidth > width)
               xOffset = (width - 1 - strWidth) / (hand.cardCount + 1);
        
        // Card index -1 draws the first card face down.
        final int firstCard = (!showHand && state < STATE_PLAY_DEALER ? -1 : 0);
        // Face-down only for the dealer's hand before STATE_PLAY_DEALER, which relies on the state
        // order.
        CardRenderer.drawCard(g,hand.cards, firstCard, x, y);
        g.setClip(0, 0, width, contentHeight);
        
        for (int i = 1; i < hand.cardCount; i++)
        {
            x += xOffset;
            CardRenderer.drawCard(g, hand.cards, i, x, y);
        }

        // Draw the total next to the last card. Note that we position it with the
        // baseline equal to card middle.
        if (state >= STATE_PLAY_DEALER || hand.cardCount > 2)
               g.drawString(str, (x + CardRenderer.cardWidth + 2),
                   (y + (CardRenderer.cardHeight / 2)), Graphics.LEFT | Graphics.BASELINE);
        }
}
