package gu.simplemq.activemq;

import java.util.Properties;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActivemqPoolLazys {
    /**
     * Connection properties that point at ActiveMQ's default broker location.
     */
    public static final Properties DEFAULT_PARAMETERS = new Properties();
    static {
        DEFAULT_PARAMETERS.setProperty("brokerURL", ActiveMQConnectionFactory.DEFAULT_BROKER_BIND_URL);
    }
}
