/*
 * Turns balance changes and transfers into audit entries for the transaction logger. Balance
 * changes are mapped to a transaction type from the event cause and reason text, while transfers
 * are skipped there and logged once with both players through afterTransfer. Player names come
 * from the name service, or from a shortened UUID when it is null.
 */
package com.renroria.economy.hooks;

import com.renroria.api.events.BalanceChangeEvent;
import com.renroria.economy.TransactionLogger;
import com.renroria.economy.TransactionType;
import com.renroria.util.PlayerNameService;

import java.util.UUID;

/**
 * Routes economy operations to {@link TransactionLogger} for persistent audit.
 */
public class TransactionLogHook implements PostOperationHook {

    private final TransactionLogger transactionLogger;
    private final PlayerNameService playerNameService;

    public TransactionLogHook(TransactionLogger transactionLogger, PlayerNameService playerNameService) {
        this.transactionLogger = transactionLogger;
        this.playerNameService = playerNameService;
    }

    @Override
    public void afterBalanceChange(BalanceChangeEvent event) {
        UUID playerUuid = event.getPlayerUuid();
        String reason = event.getReason();
        // Logged amount is unsigned: old 100 and new 40 gives 60, as does old 40 and new 100.
        double amount = Math.abs(event.getNewBalance() - event.getOldBalance());

        // A null reason is treated as empty, so it matches neither "Transfer" nor "Admin" and a
        // deposit becomes EARN.
        String reasonForLog = reason != null ? reason : "";
        // Reasons starting with "Transfer" are left to afterTransfer so the same transfer is not
        // logged twice.
        if (!reasonForLog.startsWith("Transfer")) {
            TransactionType type;
            switch (event.getCause()) {
                case DEPOSIT:
                    type = reasonForLog.startsWith("Admin") ? TransactionType.GIVE : TransactionType.EARN;
                    break;
                case WITHDRAW:
                    type = reasonForLog.startsWith("Admin") ? TransactionType.TAKE : TransactionType.SPEND;
                    break;
                case ADMIN:
                    // Any ADMIN reason containing "reset" anywhere, case-sensitive, becomes RESET;
                    // all others become SET.
                    type = reasonForLog.contains("reset") ? TransactionType.RESET : TransactionType.SET;
                    break;
                default:
                    return; // TRANSFER events logged via afterTransfer
            }

            // Without a name service the name is the first 8 UUID characters plus "...".
            String name = playerNameService != null
                ? playerNameService.resolve(playerUuid)
                : playerUuid.toString().substring(0, 8) + "...";

            transactionLogger.logAction(type, playerUuid, name, amount);
        }
    }

    @Override
    public void afterTransfer(UUID from, UUID to, double amount) {
        String fromName = resolveName(from);
        String toName = resolveName(to);
        transactionLogger.logTransfer(from, fromName, to, toName, amount);
    }

    /**
     * Same fallback as in afterBalanceChange, applied to each side of a transfer.
     */
    private String resolveName(UUID uuid) {
        return playerNameService != null
            ? playerNameService.resolve(uuid)
            : uuid.toString().substring(0, 8) + "...";
    }
}
