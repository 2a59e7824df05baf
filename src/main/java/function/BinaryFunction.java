/*
 * Declares a function taking a TInput and a TResult and returning a nullable TInput.
 */
package function;

import androidx.annotation.Nullable;

public interface BinaryFunction<TInput, TResult> {

    @Nullable TInput apply(TInput input, TResult result);

}
