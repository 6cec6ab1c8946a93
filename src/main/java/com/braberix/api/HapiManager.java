package com.braberix.api;

import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HapiManager {

    /**
     * Process-wide static settings shared by every connection. autoRecoverTransactionResult and
     * Analytics default to false.
     */
    public static class Settings {
        // Connection settings
        // Defines whether an automatic reconnection should be attempted after a disconnection
        public static boolean AutomaticReconnection = true;
        // Max retries to send data to the device
        public static int SendToDeviceMaxAttempts = 3;
        // Defines whether a pending TransactionResult should be automatically recovered or not on connection
        public static boolean autoRecoverTransactionResult;
        // Defines whether the SDK is allowed to send analytics data
        public static boolean Analytics;
        // Address of the remote host for tip adjustments, such as http://host:port
        public static String RemoteHostUrl;

    }

    static
            @Nullable
    ConnectionManager connectionManager;

    /**
     * Stays Info until Hapi.setLogLevel stores a new level, which happens even without a device.
     */
    static LogLevel logLevel = LogLevel.Info;

    @NotNull
    static ConnectionManager getConnectionManager() {
        // The field is read once into a local, so the null check and the return see the same
        // value. Throws IllegalArgumentException until Hapi.setup has stored a manager.
        ConnectionManager connectionManager = HapiManager.connectionManager;
        if (connectionManager != null) {
            return connectionManager;
        } else throw new IllegalArgumentException("No connectionManager set. Please initialize hapi first.");
    }

    @NotNull
    public static LogLevel getLogLevel() {
        return logLevel;
    }

    @NotNull
    public static String getDefaultSharedSecret() {
        return getConnectionManager().getGlobalSharedSecret();
    }

    /**
     * Tells whether hapi is in a transaction state or not
     *
     * @return true or false
     */
    public static boolean inTransaction(@Nullable Device device) {
        // The answer comes from the current active connection. The argument is only checked for
        // null and is not compared with connection.device.
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to check on a null device");
            return false;
        }

        Connection connection = getConnectionManager().activeConnection;
        if (connection == null || connection.device == null) {
            Logger.Log(LogLevel.Info, "Device is not connected.");
            return false;
        }

        return connection.isCommunicating();
    }


    /**
     * Returns VersionName number
     *
     * @return the version of the sdk
     */
    @NotNull
    public static String getSdkVersion() {
        Properties props = new Properties();
        String version = "";
        InputStream inputStream = Hapi.class.getClassLoader().getResourceAsStream(
                "project.properties"
        );

        // A missing resource gives a null stream, which makes load throw. That and any read error
        // are caught and leave the empty string.
        try (inputStream) {
            props.load(inputStream);
            version = props.getProperty("project.version.number");
        } catch (Exception e) {
            Logger.Log(LogLevel.Full, "Unable to get version number.");
        }
        return version;
    }


    /**
     * Returns true if there is a transaction result pending to be recovered by the integration
     *
     * @return true is a transaction result is pending to be recovered by the integration
     */
    public static boolean isTransactionResultPending(@Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to check on a null device");
            return false;
        }
        Connection connection = getConnectionManager().activeConnection;
        if (connection == null || connection.device == null) {
            Logger.Log(LogLevel.Info, "Device is not connected.");
            return false;
        }

        // The cast fails for connections that are not EftConnection. That exception, like any from
        // the check, yields false.
        try {
            return ((EftConnection) connection).getLogic().isTransactionResultPending();
        } catch (Exception e) {
            Logger.Log(LogLevel.Info, "Unable to verify that a TransactionResult is pending.");
            return false;
        }
    }

}
