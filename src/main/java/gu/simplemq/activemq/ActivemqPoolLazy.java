package gu.simplemq.activemq;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.pool.PooledConnectionFactory;

/**
 * ActiveMQ connection pool, built on the first borrow from the properties it was given.
 */
public class ActivemqPoolLazy {
    private final Properties props;
    private PooledConnectionFactory pool;

    public ActivemqPoolLazy(final Properties props) {
        this.props = props;
    }

    private synchronized PooledConnectionFactory pool() {
        if (pool == null) {
            // The keys are ActiveMQConnectionFactory's bean property names.
            final ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory();
            factory.buildFromProperties(props);
            pool = new PooledConnectionFactory(factory);
        }
        return pool;
    }

    public Connection borrow() throws JMSException {
        return pool().createConnection();
    }

    /**
     * Closing a pooled connection hands it back to the pool.
     */
    public void release(final Connection connection) {
        try {
            connection.close();
        } catch ( JMSException e ) {
            e.printStackTrace();
        }
    }
}
