package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Singleton composable lambdas used by the quantity dialog; bodies live in the numbered companion classes.
@Suppress("unused", "UNCHECKED_CAST")
public object `ComposableSingletons$QtyDialogKt` {
  /**
   * Each instance is built once with a fixed key and tracked = false, since the companion INSTANCE
   * holds no captured state and one shared lambda can serve every recomposition.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-2035781792, false, `ComposableSingletons$QtyDialogKt$1`.INSTANCE)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-104656158, false, `ComposableSingletons$QtyDialogKt$2`.INSTANCE)
          as Function3<RowScope, Composer, Int, Unit>

  /**
   * Unlike the others, this one takes no RowScope receiver. The unchecked cast must match its
   * companion's arity.
   */
  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1270679513, false, `ComposableSingletons$QtyDialogKt$3`.INSTANCE)
          as Function2<Composer, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1520574132, false, `ComposableSingletons$QtyDialogKt$4`.INSTANCE)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-754877525, false, `ComposableSingletons$QtyDialogKt$5`.INSTANCE)
          as Function3<RowScope, Composer, Int, Unit>
}
