package gu.simplemq;

import java.util.Properties;

/**
 * Connection defaults of one message-queue product, and the property names a connection is
 * configured with.
 */
public interface MQConstProvider {
    String getDefaultSchema();

    String getDefaultHost();

    int getDefaultPort();

    String getDefaultMQLocation();

    String getMainLocationName();

    String getMainUserName();

    String getMainPassword();

    String getMainClientID();

    String[] getOptionalLocationNames();

    Properties getDefaultMQProperties();
}
