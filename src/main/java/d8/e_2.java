package d8;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class e_2 extends ContinuationImpl {
   /**
    * Same as d_2: the result is checked by ResultKt.throwOnFailure and then returned as is.
    */
   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      return result;
   }

   public e_2(Continuation completion, CoroutineContext context) {
      super(completion, context);
   }
}
