package gu.simplemq.activemq;

import static gu.simplemq.activemq.ActivemqConstProvider.APROVIDER;

import java.util.Properties;

public class ActivemqPoolLazys {
    /**
     * Connection properties that point at ActiveMQ's default broker location.
     */
    public static final Properties DEFAULT_PARAMETERS = new Properties();
    static {
        DEFAULT_PARAMETERS.setProperty(APROVIDER.getMainLocationName(), APROVIDER.getDefaultMQLocation());
    }
}
