package com.fenrinix.chunklimiter.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Keeps the data in data.db, an SQLite file in the plugin data folder.
 */
public class SQLiteStorage extends JdbcStorage {

    private final File dataFolder;

    public SQLiteStorage(File dataFolder, Logger logger) {
        super(logger);
        this.dataFolder = dataFolder;
    }

    @Override
    protected Connection connect() throws SQLException {
        // The SQLite driver creates data.db but not missing folders. mkdirs also returns false,
        // harmlessly, when the folder already exists.
        dataFolder.mkdirs();
        // The path is made absolute so the file does not depend on the server's working directory.
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "data.db").getAbsolutePath());
    }
}
