/*
 * Holds a single composable lambda for Piezas whose content runs with a RowScope receiver, built
 * once when the object initializes.
 */
package ar.com.prirario.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Lambdas componibles compartidas (singletons) de Piezas. */
internal object ComposableSingletonsPiezas {
    /**
     * The cast only narrows the static type of the returned instance.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit =
        composableLambdaInstance(172387259, false, PiezasLambda1) as @Composable RowScope.() -> Unit
}
