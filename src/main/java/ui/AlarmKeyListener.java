/*
 * Ties event-bus topics to alarm scheduling. Each change of a topic in the keys set calls
 * AlarmScheduler.scheduleAlarms with the stored context, the observedKeys set and the topic that
 * changed.
 */
package ui;

import android.content.Context;

import com.drabemex.viewer.AlarmScheduler;

import app.core.EventBus;

import java.util.Set;

public class AlarmKeyListener extends EventBus.BaseTopicListener {
    public final AlarmScheduler scheduler;
    public final Context context;
    public final Set observedKeys;

    /**
     * The keys given to super pick the topics heard; observedKeys is a separate set passed on to
     * scheduleAlarms.
     */
    public AlarmKeyListener(AlarmScheduler scheduler,
                            Set keys,
                            Context context,
                            Set observedKeys) {
        super(keys);
        this.scheduler = scheduler;
        this.context = context;
        this.observedKeys = observedKeys;
    }

    @Override
    public void onTopicChanged(EventBus.Topic key) {
        // Every change of a heard topic reschedules alarms.
        scheduler.scheduleAlarms(this.context, this.observedKeys, key);
    }
}
