/*
 * Models one blackjack hand: its cards, their hard and best totals, the bet, and the settled
 * outcome and payout. computeTotals must run on both hands before settle, because settle compares
 * their bestTotal values. write and read store every field in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Hand {
	public char[] cards;
	public int cardCount;
	public int handTotal;
	public int bestTotal;

	public int bet;
	public int state;
	public int outcome;
	public int payout;

	public Hand() {
		cards = CardRenderer.createCards(22);
	}

	public void reset(int bet) {
		this.bet = bet;
		cardCount = 0;
		state = 0;
	}

	public void dealCard() {
		cardCount = CardRenderer.dealCard(cards, cardCount);
	}

	/**
	 * Splits this hand: its second card is copied into the other hand's first slot, this hand
	 * drops to one card, and then each hand is dealt one new card.
	 */
	public void dealTo(Hand hand, int bet) {
		hand.reset(bet);
		CardRenderer.copyCards(cards, 1, hand.cards, 0);
		this.cardCount -= 1;
		this.dealCard();
		hand.cardCount++;
		hand.dealCard();
	}

	/**
	 * Each card counts as its value index plus one. When an index-0 card is present, 10 is added
	 * once if the total stays within 21. Ace and 6 give 7 and 17; adding a 9 gives 16 both ways,
	 * since 26 would exceed 21.
	 */
	public void computeTotals() {
		handTotal = 0;
		boolean acePresent = false;
		for (int n = 0; n < this.cardCount; n++) {
			int value = CardRenderer.getCardValue(this.cards, n);
			handTotal += value + 1;
			acePresent |= (value == 0);
		}
		bestTotal = handTotal;
		if (acePresent && (this.handTotal + 10 <= 21)) {
			bestTotal += 10;
		}
	}

	/**
	 * Returns minus the bet on surrender, the bet on a push or any win, and 0 otherwise. A
	 * two-card 21 pays bet*3/2 with integer division, so a bet of 5 pays 7.
	 */
	public int settle(Hand dealer) {
		int result = 0;

		boolean playerBlackjack = 
			this.bestTotal == 21 && this.cardCount == 2;
		boolean dealerBlackjack =
			dealer.bestTotal == 21 && dealer.cardCount == 2;
		boolean playerBusted = this.bestTotal > 21;
		boolean dealerBusted = dealer.bestTotal > 21;

		this.outcome = 0;
		this.payout = 0;

		// A surrendered hand's return value is minus the bet.
		if (this.state == BlackjackGame.ACTION_SURRENDER) {
			this.outcome = GameText.OUTCOME_SURRENDER;
			this.payout = this.bet;
			result = -this.payout;
		} else if (playerBlackjack) {
			if (dealerBlackjack) {
				this.outcome = GameText.OUTCOME_PUSH;
			} else {
				this.outcome = GameText.OUTCOME_BLACKJACK;
				this.payout = this.bet * 3 / 2;
			}
			result = this.bet;
		} else {
			if (dealerBlackjack) {
				this.outcome = GameText.OUTCOME_DEALER_BLACKJACK;
			} else if (playerBusted) {
				this.outcome = GameText.OUTCOME_BUST;
			} else {
				// A RESULT_CARD_LIMIT state or a dealer bust makes any unbusted hand win, even
				// with a lower total.
				if (this.bestTotal <= dealer.bestTotal &&
					!dealerBusted &&
					this.state != BlackjackGame.RESULT_CARD_LIMIT) {
					if (this.bestTotal == dealer.bestTotal) {
						this.outcome = GameText.OUTCOME_PUSH;
						result = this.bet;
					} else if (this.bestTotal < dealer.bestTotal) {
						this.outcome = GameText.OUTCOME_LOSE;
					}
				} else {
					this.outcome = GameText.OUTCOME_WIN;
					this.payout = this.bet;
					result = this.bet;
				}
			}
		}
		return result;
	}

	public void write(DataOutputStream out) throws IOException {
		int len = this.cards.length;
		out.writeByte(len);
		for (int i = 0; i < len; i++) {
			out.writeByte(this.cards[i]);
		}

		out.writeByte(this.cardCount);
		out.writeByte(this.handTotal);
		out.writeByte(this.bestTotal);
		out.writeInt(this.bet);
		out.writeByte(this.state);
		out.writeByte(this.outcome);
		out.writeInt(this.payout);
	}

	/**
	 * Byte fields are read sign-extended, so they round-trip only within -128..127.
	 */
	public void read(DataInputStream in) throws IOException {
		int len = in.readByte();
		for (int i = 0; i < len; i++) {
			this.cards[i] = (char)in.readByte();
		}

		this.cardCount = in.readByte();
		this.handTotal = in.readByte();
		this.bestTotal = in.readByte();
		this.bet = in.readInt();
		this.state = in.readByte();
		this.outcome = in.readByte();
		this.payout = in.readInt();
	}
}
