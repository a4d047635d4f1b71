/*
 * The default storage: an H2 file database in the plug-in's data folder, opened in MySQL
 * compatibility mode so the shared SQL runs unchanged. The ledger, audit store and balance
 * operations come from SqlStorageProvider. Only this server uses the file, so balances are cached.
 */
package com.renroria.storage;

import com.renroria.Main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class H2StorageProvider extends SqlStorageProvider {

    @Override
    protected Connection connect() throws SQLException {
        loadDriver("org.h2.Driver");
        String path = Main.getInstance().getDataDirectory().toAbsolutePath().resolve("renroria").toString();
        return DriverManager.getConnection("jdbc:h2:file:" + path + ";MODE=MySQL");
    }

    @Override
    public String getName() {
        return "H2";
    }
}
