package gu.simplemq.activemq;

/**
 * Constants shared by the ActiveMQ classes.
 */
public interface ActivemqConstants {
}
