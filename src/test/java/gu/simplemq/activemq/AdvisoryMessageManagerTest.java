/*
 * Exercises AdvisoryMessageManager against an embedded ActiveMQ broker started before each test on
 * the provider's default location, with persistence and JMX off. Each test opens consumers through
 * a session on a pooled connection, registers channel names with the manager that instanceOf(pool)
 * returns, and polls its counts. Teardown runs closeAll before releasing the connection and
 * stopping the broker, so no cached manager carries into the next test.
 */
package gu.simplemq.activemq;

import static gu.simplemq.activemq.ActivemqConstProvider.APROVIDER;
import static org.junit.Assert.*;

import java.util.function.IntSupplier;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdvisoryMessageManagerTest {
    private BrokerService broker;
    private ActivemqPoolLazy pool;
    private Connection connection;
    private Session session;

    @Before
    public void setUp() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(APROVIDER.getDefaultMQLocation());
        broker.start();
        // Waiting here means the pool's first borrow finds the connector already listening.
        broker.waitUntilStarted();
        // The pool's default properties must reach the address the connector was added on, or
        // borrow cannot connect.
        pool = new ActivemqPoolLazy(APROVIDER.getDefaultMQProperties());
        connection = pool.borrow();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @After
    public void tearDown() throws Exception {
        AdvisoryMessageManager.closeAll();
        pool.release(connection);
        broker.stop();
        broker.waitUntilStopped();
    }

    /** Advisory messages arrive asynchronously, so the count is polled until it settles. */
    private static void assertEventually(final int expected, final IntSupplier count) throws InterruptedException {
        // With a 10000 ms deadline and 100 ms sleeps, the count is read about 100 times at most;
        // the assertion uses the last value read, so a timeout reports the real count.
        final long deadline = System.currentTimeMillis() + 10000;
        int actual;
        while ((actual = count.getAsInt()) != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(expected, actual);
    }

    @Test
    public void defaultsCountQueueConsumers() throws Exception {
        session.createConsumer(session.createQueue("orders"));
        session.createConsumer(session.createQueue("orders"));
        final AdvisoryMessageManager manager = AdvisoryMessageManager.instanceOf(pool);
        manager.addAdvisoryQueueIfAbsent("orders");
        assertEventually(2, () -> manager.consumerCountOf("orders"));
        // A name never registered reads as 0 rather than failing.
        assertEquals(0, manager.consumerCountOf("never-registered"));
    }

    @Test
    public void topicSubscribersAreFollowed() throws Exception {
        session.createConsumer(session.createTopic("news"));
        final AdvisoryMessageManager manager = AdvisoryMessageManager.instanceOf(pool);
        manager.addAdvisoryTopicIfAbsent("news");
        // A queue of the same name shares the entry: the topic, added first, is kept.
        manager.addAdvisoryQueueIfAbsent("news");
        assertEventually(1, () -> manager.subscriberCountOf("news"));
        final MessageConsumer second = session.createConsumer(session.createTopic("news"));
        assertEventually(2, () -> manager.subscriberCountOf("news"));
        second.close();
        assertEventually(1, () -> manager.subscriberCountOf("news"));
    }

    @Test
    public void closeReleasesAndCloseAllEmptiesTheCache() throws Exception {
        session.createConsumer(session.createQueue("jobs"));
        final AdvisoryMessageManager manager = AdvisoryMessageManager.instanceOf(pool);
        // The same pool yields the cached instance.
        assertSame(manager, AdvisoryMessageManager.instanceOf(pool));
        manager.addAdvisoryQueueIfAbsent("jobs");
        assertEventually(1, () -> manager.consumerCountOf("jobs"));
        manager.close();
        // After close the count reads 0 although the consumer is still open; re-adding the queue
        // restores it, so close leaves the manager usable.
        assertEquals(0, manager.consumerCountOf("jobs"));
        manager.addAdvisoryQueueIfAbsent("jobs");
        assertEventually(1, () -> manager.consumerCountOf("jobs"));
        AdvisoryMessageManager.closeAll();
        // closeAll empties the cache, so the same pool now gets a new instance.
        assertNotSame(manager, AdvisoryMessageManager.instanceOf(pool));
    }
}
