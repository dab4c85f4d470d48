/*
 * Holds one parameterless composable lambda for Ajustes, created once when the object initializes
 * and then reused.
 */
package ar.com.prirario.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Lambdas componibles compartidas (singletons) de Ajustes. */
internal object ComposableSingletonsAjustes {
    /**
     * Passing false makes it untracked, so the runtime records no scopes to invalidate when its
     * block changes.
     */
    internal val lambda_1: @Composable () -> Unit =
        composableLambdaInstance(-1983364512, false, AjustesLambda1) as @Composable () -> Unit
}
