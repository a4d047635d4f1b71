/*
 * Storage on a MySQL (or MariaDB) server named by the MySqlHost, MySqlPort, MySqlDatabase,
 * MySqlUser and MySqlPassword settings. The ledger, audit store and balance operations come from
 * SqlStorageProvider. Several servers may share the database, so the balance cache reads through
 * to storage and every write checks the account's version.
 */
package com.renroria.storage;

import com.renroria.Main;
import com.renroria.config.RenroriaConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MySQLStorageProvider extends SqlStorageProvider {

    @Override
    protected Connection connect() throws SQLException {
        loadDriver("org.mariadb.jdbc.Driver");
        RenroriaConfig config = Main.CONFIG.get();
        return DriverManager.getConnection("jdbc:mariadb://" + config.getMySqlHost() + ":" + config.getMySqlPort()
                + "/" + config.getMySqlDatabase(), config.getMySqlUser(), config.getMySqlPassword());
    }

    @Override
    public String getName() {
        return "MySQL";
    }

    @Override
    public boolean isMultiServerSafe() {
        return true;
    }
}
