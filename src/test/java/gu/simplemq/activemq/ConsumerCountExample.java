package gu.simplemq.activemq;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Opens N consumers on a queue and N subscribers on a topic, then prints how many of each the
 * broker's advisory messages report. Arguments: queue topic N.
 */
public class ConsumerCountExample {
    public static void main(final String[] args) throws Exception {
        final String queue = args[0];
        final String topic = args[1];
        final int n = Integer.parseInt(args[2]);
        final ActivemqPoolLazy pool = new ActivemqPoolLazy(ActivemqConstProvider.APROVIDER.getDefaultMQProperties());
        final Connection connection = pool.borrow();
        final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final List<MessageConsumer> consumers = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            consumers.add(session.createConsumer(session.createQueue(queue)));
            consumers.add(session.createConsumer(session.createTopic(topic)));
        }
        final AdvisoryMessageManager manager = AdvisoryMessageManager.instanceOf(pool);
        manager.addAdvisoryQueueIfAbsent(queue);
        manager.addAdvisoryTopicIfAbsent(topic);
        System.out.println("queue " + queue + ": " + manager.consumerCountOf(queue) + " consumers");
        System.out.println("topic " + topic + ": " + manager.subscriberCountOf(topic) + " subscribers");
        for (MessageConsumer consumer : consumers) {
            consumer.close();
        }
        pool.release(connection);
        AdvisoryMessageManager.closeAll();
        // The pool keeps its connection open for later borrows, and its transport thread would
        // keep this JVM alive.
        System.exit(0);
    }
}
