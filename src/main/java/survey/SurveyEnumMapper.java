/*
 * Bundles several one-argument functions in one class, selected by kind. Kinds 0 to 5 convert
 * PostHog survey enums to and from their string values. Kinds 6 to 11, 13 and 14 map a possibly
 * null enum to its value. Kind 15 unwraps a throwable's cause, and kind 16 tests whether a server
 * entry is usable. Any other kind extracts a coroutine dispatcher from a context element.
 */
package survey;

import app.vpnclient.ServerInfo;

import kotlin.jvm.internal.Intrinsics;

import com.posthog.surveys.SurveyAppearancePosition;
import com.posthog.surveys.SurveyAppearanceWidgetType;
import com.posthog.surveys.SurveyMatchType;
import com.posthog.surveys.SurveyQuestionBranchingType;
import com.posthog.surveys.SurveyQuestionType;
import com.posthog.surveys.SurveyRatingDisplayType;
import com.posthog.surveys.SurveySchedule;
import com.posthog.surveys.SurveyTextContentType;
import com.posthog.surveys.SurveyType;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineDispatcher;

public final class SurveyEnumMapper implements Function1 {
    public final int kind;

    public SurveyEnumMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object o) {
        switch (kind) {
            case 0:
                {
                    SurveyRatingDisplayType type = (SurveyRatingDisplayType) o;
                    // checkNotNullParameter throws for a null argument, so kinds 0 to 5 reject
                    // null, while kinds 6 to 11, 13 and 14 map null to null.
                    Intrinsics.checkNotNullParameter(type, "it");
                    return type.getValue();
                }
            case 1:
                {
                    String s = (String) o;
                    Intrinsics.checkNotNullParameter(s, "it");
                    // Even kinds go from enum to string and odd kinds from string to enum, pairing
                    // 0 with 1, 2 with 3, and 4 with 5.
                    return SurveyRatingDisplayType.Companion.fromValue(s);
                }
            case 2:
                {
                    SurveySchedule schedule = (SurveySchedule) o;
                    Intrinsics.checkNotNullParameter(schedule, "it");
                    return schedule.getValue();
                }
            case 3:
                {
                    String s = (String) o;
                    Intrinsics.checkNotNullParameter(s, "it");
                    return SurveySchedule.Companion.fromValue(s);
                }
            case 4:
                {
                    SurveyType type = (SurveyType) o;
                    Intrinsics.checkNotNullParameter(type, "it");
                    return type.getValue();
                }
            case 5:
                {
                    String s = (String) o;
                    Intrinsics.checkNotNullParameter(s, "it");
                    return SurveyType.Companion.fromValue(s);
                }
            // These branches call the method on a null Companion reference, so whether they work
            // depends on a, which is static or unshown.
            // PostHog 5.2.0 has no public a: it gives the serialized form, getValue() (null for null).
            case 6:
                // Each case casts to its own enum type, so a value passed with the wrong kind
                // throws ClassCastException.
                return o == null ? null : ((SurveyAppearancePosition) o).getValue();
            case 7:
                return o == null ? null : ((SurveyAppearanceWidgetType) o).getValue();
            case 8:
                return o == null ? null : ((SurveyMatchType) o).getValue();
            case 9:
                return o == null ? null : ((SurveyQuestionBranchingType) o).getValue();
            case 10:
                return o == null ? null : ((SurveyQuestionType) o).getValue();
            case 11:
                return o == null ? null : ((SurveyRatingDisplayType) o).getValue();
            case 12:
                return ((SurveySchedule.Companion) null).a((SurveySchedule) o);
            case 13:
                return o == null ? null : ((SurveyTextContentType) o).getValue();
            case 14:
                return o == null ? null : ((SurveyType) o).getValue();
            case 15:
                {
                    Throwable e = (Throwable) o;
                    Intrinsics.checkNotNullParameter(e, "it");
                    // Returns only the direct cause, which may be null; nested causes are not
                    // followed.
                    return e.getCause();
                }
            case 16:
                {
                    ServerInfo server = (ServerInfo) o;
                    Intrinsics.checkNotNullParameter(server, "it");
                    // A server counts only when it is online and both host and API base URL are non-blank.
                    return server.online && !StringsKt.isBlank(server.host) && !StringsKt.isBlank(server.getApiBaseUrl());
                }
            // The default covers every kind above 16, not only 17.
            default:
                {
                    // Returns the element when it is a CoroutineDispatcher, otherwise null.
                    CoroutineContext.Element element = (CoroutineContext.Element) o;
                    return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
                }
        }
    }
}
