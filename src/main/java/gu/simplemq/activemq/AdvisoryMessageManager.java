/*
 * Tracks consumer counts of ActiveMQ queues and topics by subscribing to the broker's consumer
 * advisory topics, with one manager per ActivemqPoolLazy held in a static Guava LoadingCache and
 * reached through instanceOf. The first registration borrows a pooled connection, starts it and
 * opens one auto-acknowledge session that all advisory consumers share. Each destination name maps
 * to one consumer whose AdvisoryListener keeps the latest advisory message. consumerCountOf reads
 * that message's consumerCount property, waiting up to five seconds for the first one. close gives
 * back consumers, session and connection, and closeAll evicts and closes every cached manager.
 */
package gu.simplemq.activemq;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;

import gu.simplemq.IConsumerAdvisor;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

/**
 * ActiveMQ 队列消费者管理器
 * 
 */
public class AdvisoryMessageManager implements AutoCloseable, IConsumerAdvisor, ActivemqConstants {
    /**
     * Keyed by physical name only, so a queue and a topic with the same name share one entry and
     * the second registration is skipped; guarded by the monitor of this.
     */
    private final HashMap<String, MessageConsumer> advisoryConsumers = Maps.newHashMap();
    /**
     * Which pools share a manager is decided by the equals and hashCode of the ActivemqPoolLazy
     * keys.
     */
    private static final LoadingCache<ActivemqPoolLazy, AdvisoryMessageManager> CACHE = CacheBuilder.newBuilder().build(new CacheLoader<ActivemqPoolLazy, AdvisoryMessageManager>() {
        @Override
        public AdvisoryMessageManager load(final ActivemqPoolLazy key) throws Exception {
            return new AdvisoryMessageManager(key);
        }
    });
    private volatile Connection advisoryConnection;
    private volatile Session advisorySession;
    private final ActivemqPoolLazy poolLazy;

    private AdvisoryMessageManager(final ActivemqPoolLazy poolLazy) {
        this.poolLazy = Preconditions.checkNotNull(poolLazy, "poolLazy is null");
    }

    /**
     * Runs only under the monitor of this, from addAdvisoryConsumerIfAbsent, and does nothing once
     * a connection is held; after close clears the field, the next registration borrows again.
     */
    private void init() throws JMSException {
        if (advisoryConnection == null) {
            advisoryConnection = poolLazy.borrow();
            try {
                advisoryConnection.start();
                advisorySession = advisoryConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            } catch ( JMSException e ) {
                // give the connection back so that the next call borrows afresh
                poolLazy.release(advisoryConnection);
                advisoryConnection = null;
                throw e;
            }
        }
    }

    void addAdvisoryConsumerIfAbsent(final ActiveMQDestination destination) throws JMSException {
        final String name = destination.getPhysicalName();
        synchronized (this) {
            if (!advisoryConsumers.containsKey(name)) {
                init();
                final ActiveMQTopic advisoryTopic = AdvisorySupport.getConsumerAdvisoryTopic(destination);
                final MessageConsumer advisoryConsumer = advisorySession.createConsumer(advisoryTopic);
                advisoryConsumer.setMessageListener(new AdvisoryListener());
                advisoryConsumers.put(name, advisoryConsumer);
            }
        }
    }

    @Override
    public void addAdvisoryTopicIfAbsent(final String name) {
        try {
            addAdvisoryConsumerIfAbsent(new ActiveMQTopic(name));
        } catch ( JMSException e ) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addAdvisoryQueueIfAbsent(final String name) {
        try {
            addAdvisoryConsumerIfAbsent(new ActiveMQQueue(name));
        } catch ( JMSException e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for a name that was never registered, otherwise the listener's latest message,
     * which can still be null after the wait. The monitor of this is held throughout, so other
     * calls on this manager block for up to five seconds.
     */
    Message advisoryMessageOf(final String channelName) throws JMSException {
        synchronized (this) {
            if (advisoryConsumers.containsKey(channelName)) {
                final MessageConsumer advisoryConsumer = advisoryConsumers.get(channelName);
                final AdvisoryListener advisoryListener = (AdvisoryListener) advisoryConsumer.getMessageListener();
                if (advisoryListener.message == null) {
                    // wait up to 5 seconds for the first advisory message
                    synchronized (advisoryListener) {
                        try {
                            // Rechecked under the listener's lock; because onMessage notifies
                            // under the same lock, a message arriving between the outer check and
                            // wait cannot be missed.
                            if (advisoryListener.message == null) {
                                advisoryListener.wait(5000);
                            }
                        } catch ( InterruptedException e ) {
                            // Restores the interrupt flag and falls through, returning whatever
                            // message is present, possibly null.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                return advisoryListener.message;
            } else {
                return null;
            }
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            // A consumer that fails to close is logged and still removed, so one failure does not
            // stop the rest.
            Iterator<MessageConsumer> itor = advisoryConsumers.values().iterator();
            while (itor.hasNext()) {
                try {
                    itor.next().close();
                } catch ( JMSException e ) {
                    e.printStackTrace();
                }
                itor.remove();
            }

            try {
                if (null != advisorySession) {
                    advisorySession.close();
                    advisorySession = null;
                }
            } catch ( JMSException e ) {
                e.printStackTrace();
            }
            if (null != advisoryConnection) {
                poolLazy.release(advisoryConnection);
                advisoryConnection = null;
            }
        }
    }

    @Override
    public int consumerCountOf(final String channelName) {
        try {
            final Message message = advisoryMessageOf(channelName);
            // A missing registration or no advisory yet yields 0 rather than an error.
            return message == null ? 0 : message.getIntProperty("consumerCount");
        } catch ( JMSException e ) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int subscriberCountOf(final String channelName) {
        // Topic subscribers are counted the same way as queue consumers.
        return consumerCountOf(channelName);
    }

    public static AdvisoryMessageManager instanceOf(final ActivemqPoolLazy pool) {
        return CACHE.getUnchecked(pool);
    }

    public static synchronized void closeAll() {
        // Each manager is removed from the cache before it is closed, so a later instanceOf builds
        // a fresh one instead of returning a closed manager.
        Iterator<AdvisoryMessageManager> itor = CACHE.asMap().values().iterator();
        while (itor.hasNext()) {
            final AdvisoryMessageManager manager = itor.next();
            itor.remove();
            manager.close();
        }
    }

    private static class AdvisoryListener implements MessageListener {
        /**
         * Volatile so that advisoryMessageOf's unlocked first check sees a message set on the
         * listener thread.
         */
        private volatile Message message;

        @Override
        public void onMessage(final Message message) {
            // Set before notifyAll, so a woken waiter always finds the new message.
            this.message = message;
            synchronized (this) {
                this.notifyAll();
            }
        }

    }

}
