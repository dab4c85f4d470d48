/*
 * Holds two parameterless composable lambdas for PantallaIngreso, created once and reused, each
 * under its own integer key.
 */
package ar.com.prirario.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Lambdas componibles compartidas (singletons) de PantallaIngreso. */
internal object ComposableSingletonsPantallaIngreso {
    internal val lambda_1: @Composable () -> Unit =
        composableLambdaInstance(27368203, false, PantallaIngresoLambda1) as @Composable () -> Unit
    /**
     * Its distinct key keeps it a separate group from lambda_1.
     */
    internal val lambda_2: @Composable () -> Unit =
        composableLambdaInstance(-21431372, false, PantallaIngresoLambda2) as @Composable () -> Unit
}
