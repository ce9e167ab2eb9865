/*
 * Opens the shared JDBC storage on a MySQL connection built from the storage.mysql settings.
 */
package com.fenrinix.chunklimiter.storage;

import com.fenrinix.chunklimiter.config.ConfigManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Keeps the data in a MySQL or MariaDB database, reached with the storage.mysql settings.
 */
public class MySQLStorage extends JdbcStorage {

    private final ConfigManager config;

    public MySQLStorage(ConfigManager config, Logger logger) {
        super(logger);
        this.config = config;
    }

    @Override
    protected Connection connect() throws SQLException {
        String url = "jdbc:mysql://" + config.getMySQLHost() + ":" + config.getMySQLPort() + "/" + config.getMySQLDatabase();
        return DriverManager.getConnection(url, config.getMySQLUsername(), config.getMySQLPassword());
    }
}
