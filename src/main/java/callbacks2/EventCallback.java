/*
 * Abstract receiver of single named events or event batches that also implements both listener
 * interfaces.
 */
package callbacks2;

import insets.InsetsPaddingListener;

import survey.SurveyListener;

import java.util.List;
import java.util.Map;

public abstract class EventCallback implements InsetsPaddingListener, SurveyListener {
    public abstract void onEvent(String eventName, Map parameters);

    public abstract void onBatch(List events);
}
