/*
 * Holds three composable lambdas for Credito, each created once when the object initializes and
 * shared by every caller.
 */
package ar.com.prirario.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Lambdas componibles compartidas (singletons) de Credito. */
internal object ComposableSingletonsCredito {
    /**
     * Has the same BoxScope-plus-Boolean shape as lambda_2 but wraps CreditoLambda1 under its own
     * key.
     */
    internal val lambda_1: @Composable BoxScope.(Boolean) -> Unit =
        composableLambdaInstance(953827671, false, CreditoLambda1) as @Composable BoxScope.(Boolean) -> Unit
    internal val lambda_2: @Composable BoxScope.(Boolean) -> Unit =
        composableLambdaInstance(1701350094, false, CreditoLambda2) as @Composable BoxScope.(Boolean) -> Unit
    /**
     * Unlike the other two, it takes no receiver or argument.
     */
    internal val lambda_3: @Composable () -> Unit =
        composableLambdaInstance(820963081, false, CreditoLambda3) as @Composable () -> Unit
}
