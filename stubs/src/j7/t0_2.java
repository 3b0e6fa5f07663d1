// Stand-in for an unidentified SDK's type (a Gson TypeToken of the push subscription; DispatchRunnable
// kind 9 only), under the name its caller uses: only the member read. No caller edited.
package j7;

import java.lang.reflect.Type;

/** b is the type the subscription is written as (p0_2). */
public final class t0_2 {
    public final Type b = p0_2.class;
}
