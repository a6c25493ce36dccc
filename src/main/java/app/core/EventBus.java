/*
 * Static publish-subscribe hub: listeners register under every topic their getTopics set returns,
 * and notifyTopic calls each listener stored for one topic. ObservableValue keeps its current
 * value in one shared map keyed by the topic itself, and notifies only when setValue actually
 * changes it. Both maps are static, so this state is global to the process.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EventBus {
    public static abstract class ObservableValue implements Topic {
        public static final HashMap<Topic,Object> values = new HashMap<>();

        public Object getValue() {
            return values.get(this);
        }

        public void setValue(Object newValue) {
            // The new value is stored before the comparison, so an equal value still replaces the
            // stored object and only the notification is skipped; null to null counts as no
            // change.
            Object oldValue = values.put(this, newValue);

            if ((newValue == null && oldValue == null) || (newValue != null && newValue.equals(oldValue)))
                return;

            notifyTopic(this);
        }
    }

    public interface Topic {

    }

    public interface Topical {
        Set<Topic> getTopics();
    }

    public interface TopicListener extends Topical {
        void onTopicChanged(Topic topic);
    }

    public static abstract class BaseTopicListener implements TopicListener {
        public final Set<Topic> topics;

        public BaseTopicListener(Topic singleTopic) {
            topics = Collections.singleton(singleTopic);
        }

        /**
         * A call with exactly one topic resolves to the single-topic constructor, which makes an
         * immutable set; several topics give a mutable HashSet.
         */
        public BaseTopicListener(Topic ... topics) {
            this.topics = topicSetOf(topics);
        }

        public BaseTopicListener(Set<Topic> topics) {
            this.topics = topics;
        }

        @Override
        public Set<Topic> getTopics() {
            return topics;
        }
    }

    public static final HashMap<Topic, List<TopicListener>> observers = new HashMap<>();

    /**
     * getTopics is read again by unregister, so the set should not change while registered; a
     * listener is stored at most once per topic.
     */
    public static void register(TopicListener listener) {
        for (Topic topic : listener.getTopics()) {
            List<TopicListener> topicObservers = observers.get(topic);

            if (topicObservers == null) {
                topicObservers = new ArrayList<>();
                observers.put(topic, topicObservers);
            }

            if (!topicObservers.contains(listener)) {
                topicObservers.add(listener);
            }
        }
    }

    public static void unregister(TopicListener listener) {
        for (Topic topic : listener.getTopics()) {
            List<TopicListener> topicObservers = observers.get(topic);

            if (topicObservers != null) {
                // Emptied lists stay in the map, and notifyTopic then simply iterates nothing.
                topicObservers.remove(listener);
            }
        }
    }

    public static Set<Topic> topicSetOf(Topic... topics) {
        return new HashSet<>(Arrays.asList(topics));
    }

    public static void notifyTopic(Topic topic) {
        List<TopicListener> topicObservers = observers.get(topic);

        if (topicObservers != null) {
            // Copy first so listeners may unregister while being notified
            TopicListener[] listeners = topicObservers.toArray(new TopicListener[0]);
            for (int i = 0; i < listeners.length; i++)
                listeners[i].onTopicChanged(topic);
        }
    }
}
