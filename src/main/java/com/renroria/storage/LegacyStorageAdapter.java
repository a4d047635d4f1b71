/*
 * Exposes a StorageProvider through the EconomyStorage request and result API. Every balance
 * operation checks the provider's isMultiServerSafe flag. If the flag is set, the provider does
 * the check and the write itself in one atomic call. Otherwise the adapter loads the player's
 * PlayerBalance and checks and changes it in memory; when the provider has ledger support, it then
 * saves the balance and the ledger entry together, undoing the in-memory change if that write is
 * refused. A caller-supplied transaction id makes repeats idempotent: an id already in the ledger
 * yields a success with no balance change. Loading, initialisation, shutdown and the remaining
 * queries pass straight through.
 */
package com.renroria.storage;

import com.renroria.Main;
import com.renroria.economy.MoneyAmount;
import com.renroria.economy.PlayerBalance;
import com.renroria.storage.spi.DepositRequest;
import com.renroria.storage.spi.EconomyStorage;
import com.renroria.storage.spi.OperationResult;
import com.renroria.storage.spi.OperationStatus;
import com.renroria.storage.spi.SetBalanceRequest;
import com.renroria.storage.spi.TransferRequest;
import com.renroria.storage.spi.TransferResult;
import com.renroria.storage.spi.WithdrawRequest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class LegacyStorageAdapter implements EconomyStorage {
    
    /**
     * The adapter's only state; all persistence and idempotency checks go through this provider.
     */
    private final StorageProvider storage;
    
    public LegacyStorageAdapter(StorageProvider storage) {
        this.storage = storage;
    }
    
    @Override
    public OperationResult deposit(DepositRequest req) {
        // Invalid amounts are rejected before any storage access; valid ones are normalized by
        // MoneyAmount before routing.
        if (!MoneyAmount.isValidPositive(req.amount()))
            return new OperationResult(OperationStatus.INVALID_AMOUNT, 0, 0, false, true);
        double amount = MoneyAmount.normalize(req.amount());
        
        if (storage.isMultiServerSafe()) {
            return depositAtomic(req.playerUuid(), amount, req);
        } else {
            return depositCached(req.playerUuid(), amount, req);
        }
    }
    
    private OperationResult depositAtomic(UUID playerUuid, double amount, DepositRequest req) {
        // A generated id is random, so the ledger lookup below runs only for caller-supplied ids.
        String txId = req.txId() != null ? req.txId() : UUID.randomUUID().toString();
        
        if (req.txId() != null && storage.ledgerTxIdExists(txId)) {
            return OperationResult.success(0, 0, true, true);
        }
        
        // The provider applies the deposit, the max-balance cap and the starting balance for a new
        // account in one step, and returns either the new balance or a negative code.
        double newBal = storage.atomicDeposit(playerUuid, amount, req.maxBalance(), req.startingBalance(), txId);
        
        // -2 is handled the same as an already-recorded txId: a no-change success with the third
        // flag set. Any other negative return is a code, not a balance, so the refusal reports the
        // balance read back from the provider.
        if (newBal == -2) return OperationResult.success(0, 0, true, true);
        if (newBal < 0) return OperationResult.exceeded(loadAccount(playerUuid, req.startingBalance()).getBalance());
        
        // The old balance is derived from the returned one, e.g. a deposit of 5 that yields 25
        // reports 20 -> 25.
        return OperationResult.success(newBal - amount, newBal, false, true);
    }
    
    private OperationResult depositCached(UUID playerUuid, double amount, DepositRequest req) {
        String txId = req.txId() != null ? req.txId() : UUID.randomUUID().toString();
        
        if (req.txId() != null && storage.ledgerTxIdExists(txId)) {
            return OperationResult.success(0, 0, true, true);
        }
        
        // Blocks until the account is loaded; the returned object is the one changed below.
        PlayerBalance balance = loadAccount(playerUuid, req.startingBalance());
        double oldBalance = balance.getBalance();
        double newBalance = oldBalance + amount;
        
        // The cap is checked before anything changes, so a refused deposit leaves the balance as
        // it was, e.g. 90 + 20 against a max of 100 is refused and 90 is reported.
        if (newBalance > req.maxBalance()) {
            return OperationResult.exceeded(oldBalance);
        }
        
        balance.setBalance(newBalance, req.reason());
        boolean persisted = false;
        
        // Balance and ledger entry are saved together; a refused save is treated like a duplicate
        // txId, so the in-memory change is undone and a no-change success is returned.
        if (storage.hasLedgerSupport()) {
            persisted = storage.saveLedgerAndBalance(playerUuid, balance, txId, amount, req.reason());
            if (!persisted) {
                balance.setBalance(oldBalance, "idempotency rollback");
                return OperationResult.success(0, 0, true, true);
            }
        }
        
        // persisted stays false when the provider has no ledger support; in that case this method
        // only changed the balance in memory.
        return OperationResult.success(oldBalance, newBalance, false, persisted);
    }
    
    @Override
    public OperationResult withdraw(WithdrawRequest req) {
        // Same validation and routing as deposit.
        if (!MoneyAmount.isValidPositive(req.amount()))
            return new OperationResult(OperationStatus.INVALID_AMOUNT, 0, 0, false, true);
        double amount = MoneyAmount.normalize(req.amount());
        
        if (storage.isMultiServerSafe()) {
            return withdrawAtomic(req.playerUuid(), amount, req);
        } else {
            return withdrawCached(req.playerUuid(), amount, req);
        }
    }
    
    private OperationResult withdrawAtomic(UUID playerUuid, double amount, WithdrawRequest req) {
        String txId = req.txId() != null ? req.txId() : UUID.randomUUID().toString();
        
        if (req.txId() != null && storage.ledgerTxIdExists(txId)) {
            return OperationResult.success(0, 0, true, true);
        }
        
        // Unlike atomicDeposit, no cap or starting balance is passed; any negative return other
        // than -2 means insufficient funds.
        double newBal = storage.atomicWithdraw(playerUuid, amount, txId);
        
        if (newBal == -2) return OperationResult.success(0, 0, true, true);
        if (newBal < 0) return OperationResult.insufficientFunds(
                loadAccount(playerUuid, Main.CONFIG.get().getStartingBalance()).getBalance());
        
        // The old balance is derived the other way, e.g. a withdrawal of 5 that leaves 15 reports
        // 20 -> 15.
        return OperationResult.success(newBal + amount, newBal, false, true);
    }
    
    private OperationResult withdrawCached(UUID playerUuid, double amount, WithdrawRequest req) {
        String txId = req.txId() != null ? req.txId() : UUID.randomUUID().toString();
        
        if (req.txId() != null && storage.ledgerTxIdExists(txId)) {
            return OperationResult.success(0, 0, true, true);
        }
        
        // Passes the configured starting balance rather than a value from the request.
        PlayerBalance balance = loadAccount(playerUuid, Main.CONFIG.get().getStartingBalance());
        double oldBalance = balance.getBalance();
        double newBalance = oldBalance - amount;
        
        // Checked before the balance is touched; the result of withdraw is also checked and a
        // refusal there is handled the same way.
        if (newBalance < 0) {
            return OperationResult.insufficientFunds(oldBalance);
        }
        
        if (!balance.withdraw(amount, req.reason())) {
            return OperationResult.insufficientFunds(oldBalance);
        }
        
        boolean persisted = false;
        if (storage.hasLedgerSupport()) {
            // The ledger receives a negative delta for a withdrawal, e.g. -5 for a withdrawal of
            // 5.
            persisted = storage.saveLedgerAndBalance(playerUuid, balance, txId, -amount, req.reason());
            if (!persisted) {
                balance.setBalance(oldBalance, "idempotency rollback");
                return OperationResult.success(0, 0, true, true);
            }
        }
        
        return OperationResult.success(oldBalance, newBalance, false, persisted);
    }
    
    @Override
    public TransferResult transfer(TransferRequest req) {
        // Self-transfers are refused even before the amount is validated.
        if (req.from().equals(req.to())) {
            return TransferResult.selfTransfer();
        }
        if (!MoneyAmount.isValidPositive(req.amount())) {
            return TransferResult.invalidAmount();
        }
        double amount = MoneyAmount.normalize(req.amount());
        
        if (storage.isMultiServerSafe()) {
            return transferAtomic(amount, req);
        } else {
            return transferCached(amount, req);
        }
    }
    
    private TransferResult transferAtomic(double amount, TransferRequest req) {
        String txId = req.txId() != null ? req.txId() : UUID.randomUUID().toString();
        
        // Idempotency is checked against the debit leg id, txId plus "-D", the same suffix the
        // cached path uses for the sender's ledger entry.
        if (req.txId() != null && storage.ledgerTxIdExists(txId + "-D")) {
            return TransferResult.success(0, 0, true);
        }
        
        // The provider debits amount plus fee and credits amount in one step; a null result is the
        // only failure signal and is always reported as the recipient cap being hit, while an
        // array holds the sender's and the recipient's new balances.
        double[] result = storage.atomicTransfer(req.from(), req.to(), amount, req.fee(), req.maxBalance(), req.startingBalance(), txId);
        
        if (result == null) {
            return TransferResult.recipientMaxBalance();
        }
        
        return TransferResult.success(result[0], result[1], false);
    }
    
    private TransferResult transferCached(double amount, TransferRequest req) {
        // The sender pays amount plus fee but the recipient gets only amount, e.g. 10 with a fee
        // of 0.5 debits 10.5 and credits 10.
        double total = amount + req.fee();
        
        PlayerBalance fromBalance = loadAccount(req.from(), req.startingBalance());
        PlayerBalance toBalance = loadAccount(req.to(), req.startingBalance());
        
        // Both checks run before either balance changes, so a refused transfer leaves both
        // accounts as loaded; the recipient cap counts only the amount, not the fee, and a recipient
        // with no account cannot take it either.
        if (fromBalance == null || !fromBalance.hasBalance(total)) {
            return TransferResult.insufficientFunds();
        }
        
        if (toBalance == null || (toBalance.getBalance() + amount > req.maxBalance())) {
            return TransferResult.recipientMaxBalance();
        }
        
        double oldFrom = fromBalance.getBalance();
        double oldTo = toBalance.getBalance();
        
        // Both balances are changed in memory first; every failing branch below restores both from
        // oldFrom and oldTo.
        fromBalance.setBalance(oldFrom - total, "Transfer to " + req.to() + ": " + req.reason());
        toBalance.setBalance(oldTo + amount, "Transfer from " + req.from() + ": " + req.reason());
        
        if (storage.hasLedgerSupport()) {
            String txId = req.txId() != null ? req.txId() : UUID.randomUUID().toString();
            // One transfer id yields two ledger ids, e.g. t1 becomes t1-D for the debit and t1-C
            // for the credit.
            String fromTxId = txId + "-D";
            String toTxId = txId + "-C";
            
            // This lookup runs after the in-memory change, which is why both sides are rolled back
            // before the duplicate is reported.
            if (storage.ledgerTxIdExists(fromTxId)) {
                fromBalance.setBalance(oldFrom, "rollback");
                toBalance.setBalance(oldTo, "rollback");
                return TransferResult.success(0, 0, true);
            }
            
            // Writes both balances and both ledger legs as one unit: -total on the sender, +amount
            // on the recipient.
            AtomicTransferResult write = storage.saveTransferLedgerAndBalances(
                    req.from(),
                    fromBalance,
                    fromTxId,
                    -total,
                    req.to(),
                    toBalance,
                    toTxId,
                    amount,
                    "Transfer " + req.from() + " -> " + req.to() + ": " + req.reason()
            );
            
            if (write.status() == AtomicTransferResult.Status.DUPLICATE) {
                fromBalance.setBalance(oldFrom, "rollback");
                toBalance.setBalance(oldTo, "rollback");
                return TransferResult.success(0, 0, true);
            }
            // INSUFFICIENT_FUNDS is reported as such; any other status but COMMITTED or DUPLICATE,
            // FAILED included, as a recipient max-balance failure.
            if (write.status() != AtomicTransferResult.Status.COMMITTED) {
                fromBalance.setBalance(oldFrom, "rollback");
                toBalance.setBalance(oldTo, "rollback");
                return write.status() == AtomicTransferResult.Status.INSUFFICIENT_FUNDS
                        ? TransferResult.insufficientFunds() : TransferResult.recipientMaxBalance();
            }
        }
        
        // Returns the balances after the transfer; without ledger support they exist only in
        // memory.
        return TransferResult.success(fromBalance.getBalance(), toBalance.getBalance(), false);
    }
    
    @Override
    public OperationResult setBalance(SetBalanceRequest req) {
        // There is no isValidPositive check here, so zero is accepted as a new balance.
        double amount = MoneyAmount.normalize(req.newBalance());
        
        if (storage.isMultiServerSafe()) {
            return setBalanceAtomic(req.playerUuid(), amount, req);
        } else {
            return setBalanceCached(req.playerUuid(), amount, req);
        }
    }
    
    private OperationResult setBalanceAtomic(UUID playerUuid, double amount, SetBalanceRequest req) {
        // Passes the caller's txId as it is, without generating one or checking the ledger first.
        double newBal = storage.atomicSetBalance(playerUuid, amount, req.startingBalance(), req.txId());
        
        // Any negative return maps to EXCEEDS_MAX_BALANCE; the previous balance is not known on
        // this path, so 0 is reported as the old value.
        if (newBal < 0) {
            return new OperationResult(OperationStatus.EXCEEDS_MAX_BALANCE, 0, 0, false, true);
        }
        
        return OperationResult.success(0, newBal, false, true);
    }
    
    private OperationResult setBalanceCached(UUID playerUuid, double amount, SetBalanceRequest req) {
        PlayerBalance balance = loadAccount(playerUuid, req.startingBalance());
        double oldBalance = balance.getBalance();
        
        balance.setBalance(amount, req.reason());
        
        // The ledger records the difference, e.g. setting 40 to 25 writes -15.
        double delta = amount - oldBalance;
        boolean persisted = false;
        
        if (storage.hasLedgerSupport()) {
            // A refused save rolls back the in-memory balance and is reported as a no-change
            // success, as for a duplicate deposit.
            persisted = storage.saveLedgerAndBalance(playerUuid, balance, req.txId(), delta, req.reason());
            if (!persisted) {
                balance.setBalance(oldBalance, "setBalance rollback");
                return OperationResult.success(0, 0, true, true);
            }
        }
        
        return OperationResult.success(oldBalance, amount, false, persisted);
    }
    
    @Override
    public CompletableFuture<PlayerBalance> loadPlayer(UUID uuid) {
        return storage.loadPlayer(uuid);
    }
    
    @Override
    public CompletableFuture<Map<UUID, PlayerBalance>> loadAll() {
        return storage.loadAll();
    }
    
    @Override
    public CompletableFuture<Void> initialize() {
        return storage.initialize();
    }
    
    @Override
    public CompletableFuture<Void> shutdown() {
        return storage.shutdown();
    }
    
    @Override
    public String name() {
        return storage.getName();
    }
    
    @Override
    public double conservationAnomaly() {
        return storage.getConservationAnomaly();
    }
    
    @Override
    public boolean resetLedger() {
        return storage.resetLedger();
    }
    
    /**
     * Gives callers direct access to the wrapped provider.
     */
    public StorageProvider delegate() {
        return storage;
    }
    
    /**
     * Blocks on the provider's future with join, so a failed load surfaces on the calling thread
     * as an unchecked CompletionException.
     */
    private PlayerBalance loadAccount(UUID playerUuid, double startingBalance) {
        return storage.loadPlayer(playerUuid).join();
    }
}
