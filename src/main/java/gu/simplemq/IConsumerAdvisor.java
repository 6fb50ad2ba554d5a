package gu.simplemq;

/**
 * Tells how many consumers a queue, or subscribers a topic, has.
 */
public interface IConsumerAdvisor {
    void addAdvisoryTopicIfAbsent(String name);

    void addAdvisoryQueueIfAbsent(String name);

    int consumerCountOf(String channelName);

    int subscriberCountOf(String channelName);
}
