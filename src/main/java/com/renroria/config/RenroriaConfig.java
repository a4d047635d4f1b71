/*
 * The plug-in's settings, read from and written to RenroriaConfig.json in the data folder through
 * CODEC; a key missing from the file keeps the default below. format renders an amount with the
 * currency symbol on its configured side and the configured number of decimal places.
 */
package com.renroria.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Locale;

/**
 * A mutable settings bean: the codec builds it with the no-argument constructor and then sets each
 * key through the lambdas in CODEC.
 */
public class RenroriaConfig {

    /**
     * Each append pairs a JSON key with a setter and a getter. Decoding starts from a fresh
     * instance, so a key absent from the file keeps its field initializer, and encoding writes
     * back every key listed here. A new setting needs both a field and an append here.
     */
    public static final BuilderCodec<RenroriaConfig> CODEC = BuilderCodec.builder(RenroriaConfig.class, RenroriaConfig::new)
            .append(new KeyedCodec<>("StorageProvider", Codec.STRING), (c, v, e) -> c.storageProvider = v, (c, e) -> c.storageProvider).add()
            .append(new KeyedCodec<>("StartingBalance", Codec.DOUBLE), (c, v, e) -> c.startingBalance = v, (c, e) -> c.startingBalance).add()
            .append(new KeyedCodec<>("MaxBalance", Codec.DOUBLE), (c, v, e) -> c.maxBalance = v, (c, e) -> c.maxBalance).add()
            .append(new KeyedCodec<>("TransferFee", Codec.DOUBLE), (c, v, e) -> c.transferFee = v, (c, e) -> c.transferFee).add()
            .append(new KeyedCodec<>("MinimumTransaction", Codec.DOUBLE), (c, v, e) -> c.minimumTransaction = v, (c, e) -> c.minimumTransaction).add()
            .append(new KeyedCodec<>("CurrencySymbol", Codec.STRING), (c, v, e) -> c.currencySymbol = v, (c, e) -> c.currencySymbol).add()
            .append(new KeyedCodec<>("SymbolOnRight", Codec.BOOLEAN), (c, v, e) -> c.symbolOnRight = v, (c, e) -> c.symbolOnRight).add()
            .append(new KeyedCodec<>("DecimalPlaces", Codec.INTEGER), (c, v, e) -> c.decimalPlaces = v, (c, e) -> c.decimalPlaces).add()
            .append(new KeyedCodec<>("RateLimitBurst", Codec.INTEGER), (c, v, e) -> c.rateLimitBurst = v, (c, e) -> c.rateLimitBurst).add()
            .append(new KeyedCodec<>("RateLimitRefill", Codec.DOUBLE), (c, v, e) -> c.rateLimitRefill = v, (c, e) -> c.rateLimitRefill).add()
            .append(new KeyedCodec<>("AutoSaveInterval", Codec.INTEGER), (c, v, e) -> c.autoSaveInterval = v, (c, e) -> c.autoSaveInterval).add()
            .append(new KeyedCodec<>("LedgerRetentionDays", Codec.INTEGER), (c, v, e) -> c.ledgerRetentionDays = v, (c, e) -> c.ledgerRetentionDays).add()
            .append(new KeyedCodec<>("TransactionRetentionDays", Codec.INTEGER), (c, v, e) -> c.transactionRetentionDays = v, (c, e) -> c.transactionRetentionDays).add()
            .append(new KeyedCodec<>("EnableHudDisplay", Codec.BOOLEAN), (c, v, e) -> c.enableHudDisplay = v, (c, e) -> c.enableHudDisplay).add()
            .append(new KeyedCodec<>("EnableHudAnimation", Codec.BOOLEAN), (c, v, e) -> c.enableHudAnimation = v, (c, e) -> c.enableHudAnimation).add()
            .append(new KeyedCodec<>("UseHudTranslation", Codec.BOOLEAN), (c, v, e) -> c.useHudTranslation = v, (c, e) -> c.useHudTranslation).add()
            .append(new KeyedCodec<>("HudPrefix", Codec.STRING), (c, v, e) -> c.hudPrefix = v, (c, e) -> c.hudPrefix).add()
            .append(new KeyedCodec<>("Language", Codec.STRING), (c, v, e) -> c.language = v, (c, e) -> c.language).add()
            .append(new KeyedCodec<>("UsePlayerLanguage", Codec.BOOLEAN), (c, v, e) -> c.usePlayerLanguage = v, (c, e) -> c.usePlayerLanguage).add()
            .append(new KeyedCodec<>("DebugMode", Codec.BOOLEAN), (c, v, e) -> c.debugMode = v, (c, e) -> c.debugMode).add()
            .append(new KeyedCodec<>("EnableBackups", Codec.BOOLEAN), (c, v, e) -> c.enableBackups = v, (c, e) -> c.enableBackups).add()
            .append(new KeyedCodec<>("TopBalanceSnapshotTime", Codec.STRING), (c, v, e) -> c.topBalanceSnapshotTime = v, (c, e) -> c.topBalanceSnapshotTime).add()
            .append(new KeyedCodec<>("TopBalanceSnapshotTimeZone", Codec.STRING), (c, v, e) -> c.topBalanceSnapshotTimeZone = v, (c, e) -> c.topBalanceSnapshotTimeZone).add()
            .append(new KeyedCodec<>("TablePrefix", Codec.STRING), (c, v, e) -> c.tablePrefix = v, (c, e) -> c.tablePrefix).add()
            .append(new KeyedCodec<>("MySqlHost", Codec.STRING), (c, v, e) -> c.mySqlHost = v, (c, e) -> c.mySqlHost).add()
            .append(new KeyedCodec<>("MySqlPort", Codec.INTEGER), (c, v, e) -> c.mySqlPort = v, (c, e) -> c.mySqlPort).add()
            .append(new KeyedCodec<>("MySqlDatabase", Codec.STRING), (c, v, e) -> c.mySqlDatabase = v, (c, e) -> c.mySqlDatabase).add()
            .append(new KeyedCodec<>("MySqlUser", Codec.STRING), (c, v, e) -> c.mySqlUser = v, (c, e) -> c.mySqlUser).add()
            .append(new KeyedCodec<>("MySqlPassword", Codec.STRING), (c, v, e) -> c.mySqlPassword = v, (c, e) -> c.mySqlPassword).add()
            .append(new KeyedCodec<>("MongoConnectionString", Codec.STRING), (c, v, e) -> c.mongoConnectionString = v, (c, e) -> c.mongoConnectionString).add()
            .append(new KeyedCodec<>("MongoDatabase", Codec.STRING), (c, v, e) -> c.mongoDatabase = v, (c, e) -> c.mongoDatabase).add()
            .build();

    /**
     * Read by Main.createStorage without regard to case; any name that is not mysql, json or
     * mongodb gives H2.
     */
    private String storageProvider = "h2";
    /**
     * New accounts open with this amount; amounts throughout are doubles.
     */
    private double startingBalance = 100.0;
    /**
     * The upper bound that deposits respect; EcoGiveCommand quotes it when a deposit is refused.
     */
    private double maxBalance = 1_000_000_000.0;
    private double transferFee = 0.0;
    private double minimumTransaction = 0.0;
    private String currencySymbol = "$";
    private boolean symbolOnRight = false;
    /**
     * Used by format for rounding and for the smallest amount that still shows a minus sign.
     */
    private int decimalPlaces = 2;
    private int rateLimitBurst = 20;
    private double rateLimitRefill = 5.0;
    /**
     * In seconds; Main.start uses it as the auto-save delay, so it must be positive.
     */
    private int autoSaveInterval = 300;
    /**
     * Passed to purgeOldLedger once on each start.
     */
    private int ledgerRetentionDays = 90;
    private int transactionRetentionDays = 30;
    /**
     * When false, EcoHudCommand refuses to toggle the HUD.
     */
    private boolean enableHudDisplay = true;
    private boolean enableHudAnimation = false;
    private boolean useHudTranslation = false;
    private String hudPrefix = "";
    private String language = "en";
    private boolean usePlayerLanguage = false;
    private boolean debugMode = false;
    private boolean enableBackups = false;
    /**
     * Parsed by EcoTopCommand with LocalTime.parse in the zone below, so it needs the form
     * "HH:mm", such as "00:00"; a value that does not parse makes /eco top throw.
     */
    private String topBalanceSnapshotTime = "00:00";
    /**
     * Any id that ZoneId.of accepts, such as "UTC" or "Europe/Berlin".
     */
    private String topBalanceSnapshotTimeZone = "UTC";
    private String tablePrefix = "renroria_";
    private String mySqlHost = "localhost";
    private int mySqlPort = 3306;
    private String mySqlDatabase = "renroria";
    private String mySqlUser = "renroria";
    private String mySqlPassword = "renroria";
    private String mongoConnectionString = "mongodb://localhost:27017";
    private String mongoDatabase = "renroria";

    public String getStorageProvider() {
        return storageProvider;
    }

    public double getStartingBalance() {
        return startingBalance;
    }

    /**
     * These setters change only the in-memory value, which the getters and format then return.
     */
    public void setStartingBalance(double startingBalance) {
        this.startingBalance = startingBalance;
    }

    public double getMaxBalance() {
        return maxBalance;
    }

    public void setMaxBalance(double maxBalance) {
        this.maxBalance = maxBalance;
    }

    public double getTransferFee() {
        return transferFee;
    }

    public void setTransferFee(double transferFee) {
        this.transferFee = transferFee;
    }

    public double getMinimumTransaction() {
        return minimumTransaction;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public boolean isSymbolOnRight() {
        return symbolOnRight;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public int getRateLimitBurst() {
        return rateLimitBurst;
    }

    public double getRateLimitRefill() {
        return rateLimitRefill;
    }

    public int getAutoSaveInterval() {
        return autoSaveInterval;
    }

    public int getLedgerRetentionDays() {
        return ledgerRetentionDays;
    }

    public int getTransactionRetentionDays() {
        return transactionRetentionDays;
    }

    public boolean isEnableHudDisplay() {
        return enableHudDisplay;
    }

    public boolean isEnableHudAnimation() {
        return enableHudAnimation;
    }

    public boolean isUseHudTranslation() {
        return useHudTranslation;
    }

    public String getHudPrefix() {
        return hudPrefix;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isUsePlayerLanguage() {
        return usePlayerLanguage;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isEnableBackups() {
        return enableBackups;
    }

    public String getTopBalanceSnapshotTime() {
        return topBalanceSnapshotTime;
    }

    public String getTopBalanceSnapshotTimeZone() {
        return topBalanceSnapshotTimeZone;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    public String getMySqlHost() {
        return mySqlHost;
    }

    public int getMySqlPort() {
        return mySqlPort;
    }

    public String getMySqlDatabase() {
        return mySqlDatabase;
    }

    public String getMySqlUser() {
        return mySqlUser;
    }

    public String getMySqlPassword() {
        return mySqlPassword;
    }

    public String getMongoConnectionString() {
        return mongoConnectionString;
    }

    public String getMongoDatabase() {
        return mongoDatabase;
    }

    /** For example 1234.5 gives "$1,234.50", or "1,234.50 $" with the symbol on the right. */
    public String format(double amount) {
        // Math.max keeps the pattern valid for a negative setting, where "%,.-1f" would throw. The
        // absolute value is formatted so that the sign can go before the symbol; Locale.ROOT
        // always groups with commas and uses a dot, whatever the server's locale.
        String number = String.format(Locale.ROOT, "%,." + Math.max(0, decimalPlaces) + "f", Math.abs(amount));
        // The minus sign is shown only when the value does not round to zero: with 2 places the
        // threshold is 0.005, so -0.004 prints "$0.00" and not "-$0.00", while -1234.5 prints
        // "-$1,234.50".
        String sign = amount < 0 && Math.abs(amount) >= Math.pow(10, -decimalPlaces) / 2 ? "-" : "";
        // The symbol on the left has no space before the number; on the right, a space separates
        // the two.
        return sign + (symbolOnRight ? number + " " + currencySymbol : currencySymbol + number);
    }
}
