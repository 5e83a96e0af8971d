// Stand-in for VaultUnlocked's EconomyResponse: the outcome of one decimal transaction.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;

/**
 * Holds one transaction's outcome; transactionSuccess is true only for SUCCESS.
 */
public class EconomyResponse {

    public enum ResponseType { SUCCESS, FAILURE }

    public final BigDecimal amount;
    public final BigDecimal balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(BigDecimal amount, BigDecimal balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
