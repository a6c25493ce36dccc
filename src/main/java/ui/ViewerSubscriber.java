package ui;

import android.content.Context;

import com.drabemex.viewer.AlarmScheduler;

import app.core.EventBus;

import java.util.Set;

public class ViewerSubscriber extends EventBus.BaseTopicListener {
    public final AlarmScheduler loader;
    public final Context context;
    public final Set observedKeys;

    /**
     * The keys given to super pick the topics heard; observedKeys is a separate set passed on to
     * scheduleAlarms.
     */
    public ViewerSubscriber(AlarmScheduler _loader,
                            Set keys,
                            Context _context,
                            Set observedKeys) {
        super(keys);
        this.loader = _loader;
        this.context = _context;
        this.observedKeys = observedKeys;
    }

    @Override
    public void onTopicChanged(EventBus.Topic key) {
        // Every change of a heard topic reschedules alarms.
        loader.scheduleAlarms(this.context, this.observedKeys, key);
    }
}
