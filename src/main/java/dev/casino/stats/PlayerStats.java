/*
 * Keeps one player's running totals: each round updates counts, money sums, the biggest single win
 * and a per-day net tally. The daily tally is tied to the current local calendar day and is reset
 * by rollDayIfNeeded when that day changes. The recording path and the netToday getter both roll
 * the day first. The loader in the same package uses restore to set every counter at once; the
 * name is set through its own setter.
 */
package dev.casino.stats;

import java.time.LocalDate;

/** In-memory (and persisted) statistics for one player. */
public final class PlayerStats {

    /**
     * Never null: the setter turns a null name into an empty string.
     */
    private String lastKnownName = "";

    private int rounds;
    private int wins;
    private int losses;
    private int pushes;

    /**
     * Money totals: wagered sums stakes, while won and lost hold positive amounts of per-round net
     * (payout minus stake), so net() is won minus lost. For example, stake 10 and payout 25 adds
     * 15 to won; stake 10 and payout 0 adds 10 to lost; stake 10 and payout 10 is a push and
     * changes neither.
     */
    private double wagered;
    private double won;
    private double lost;
    private double biggestWin;

    /**
     * Epoch day of the last roll, from LocalDate.now() in the system default time zone; a new
     * instance starts at 0, so its first roll resets netToday.
     */
    private long dayStamp;
    private double netToday;
    private boolean selfExcluded;

    /** Records the outcome of a single round. */
    public void recordRound(double stake, double payout) {
        rounds++;
        wagered += stake;
        double net = payout - stake;
        if (net > 0) {
            wins++;
            won += net;
            biggestWin = Math.max(biggestWin, net);
        } else if (net < 0) {
            losses++;
            lost += -net;
        } else {
            pushes++;
        }
        // Rolling before adding puts a round played after midnight into a fresh tally instead of
        // into the previous day's total.
        rollDayIfNeeded();
        netToday += net;
    }

    /** Resets today's net tally when a new day-stamp is seen. */
    public void rollDayIfNeeded() {
        long today = LocalDate.now().toEpochDay();
        if (dayStamp != today) {
            dayStamp = today;
            netToday = 0;
        }
    }

    public double netToday() {
        // Reading also rolls, so a tally left from an earlier day reads as 0 even if no round has
        // been played today; this getter can change state.
        rollDayIfNeeded();
        return netToday;
    }

    public double net() {
        // Derived on each call and never stored, so restore does not need it.
        return won - lost;
    }

    public String lastKnownName() {
        return lastKnownName;
    }

    public void lastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName == null ? "" : lastKnownName;
    }

    public int rounds() {
        return rounds;
    }

    public int wins() {
        return wins;
    }

    public int losses() {
        return losses;
    }

    public int pushes() {
        return pushes;
    }

    public double wagered() {
        return wagered;
    }

    public double won() {
        return won;
    }

    public double lost() {
        return lost;
    }

    public double biggestWin() {
        return biggestWin;
    }

    public boolean selfExcluded() {
        return selfExcluded;
    }

    public void selfExcluded(boolean selfExcluded) {
        this.selfExcluded = selfExcluded;
    }

    public long dayStamp() {
        return dayStamp;
    }

    /** Bulk setter used by the YAML loader. */
    void restore(int rounds, int wins, int losses, int pushes, double wagered, double won, double lost,
                 double biggestWin, long dayStamp, double netToday, boolean selfExcluded) {
        // Values are copied as given, with no checks.
        this.rounds = rounds;
        this.wins = wins;
        this.losses = losses;
        this.pushes = pushes;
        this.wagered = wagered;
        this.won = won;
        this.lost = lost;
        this.biggestWin = biggestWin;
        this.dayStamp = dayStamp;
        this.netToday = netToday;
        this.selfExcluded = selfExcluded;
    }
}
