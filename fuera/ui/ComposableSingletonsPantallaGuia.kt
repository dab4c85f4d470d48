/*
 * Holds three composable lambdas for PantallaGuia, each built once when the object initializes.
 * Two take no arguments, and one takes a BoxScope receiver and a Boolean.
 */
package ar.com.prirario.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Lambdas componibles compartidas (singletons) de PantallaGuia. */
internal object ComposableSingletonsPantallaGuia {
    internal val lambda_1: @Composable () -> Unit =
        composableLambdaInstance(-526891503, false, PantallaGuiaLambda1) as @Composable () -> Unit
    /**
     * Its distinct key keeps it a separate composition group from lambda_1, even though both have
     * the same type.
     */
    internal val lambda_2: @Composable () -> Unit =
        composableLambdaInstance(1950663790, false, PantallaGuiaLambda2) as @Composable () -> Unit
    /**
     * This is the only one here that runs inside a BoxScope.
     */
    internal val lambda_3: @Composable BoxScope.(Boolean) -> Unit =
        composableLambdaInstance(1278091661, false, PantallaGuiaLambda3) as @Composable BoxScope.(Boolean) -> Unit
}
