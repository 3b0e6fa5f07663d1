// Stand-in for an unidentified SDK (not served): only the members the app calls.
package survey;

import java.util.Map;

/** Told one named event with its parameters. */
public interface SurveyListener {
    void onEvent(String eventName, Map parameters);
}
