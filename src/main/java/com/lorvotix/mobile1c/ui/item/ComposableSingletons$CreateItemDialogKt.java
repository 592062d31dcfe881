package com.lorvotix.mobile1c.ui.item;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

// Shared composable lambda instances used by the create-item dialog.
public final class ComposableSingletons$CreateItemDialogKt {
    /**
     * The single instance only carries the getters, while the lambdas themselves stay static.
     */
    public static final ComposableSingletons$CreateItemDialogKt INSTANCE = new ComposableSingletons$CreateItemDialogKt();
    /**
     * Function3 slots take a RowScope receiver, so they fit button content, and false marks them
     * untracked.
     */
    public static Function3<RowScope, Composer, Integer, Unit> lambda_1 = (Function3) ComposableLambdaKt.composableLambdaInstance(-85497873,
            false, ComposableSingletons$CreateItemDialogKt$1.INSTANCE);
    public static Function3<RowScope, Composer, Integer, Unit> lambda_2 = (Function3) ComposableLambdaKt.composableLambdaInstance(1811481585,
            false, ComposableSingletons$CreateItemDialogKt$2.INSTANCE);
    /**
     * Function2 slots have no receiver and take only the Composer plus the Integer change flags.
     */
    public static Function2<Composer, Integer, Unit> lambda_3 = (Function2) ComposableLambdaKt.composableLambdaInstance(827029110,
            false, ComposableSingletons$CreateItemDialogKt$3.INSTANCE);
    public static Function2<Composer, Integer, Unit> lambda_4 = (Function2) ComposableLambdaKt.composableLambdaInstance(-227079417,
            false, ComposableSingletons$CreateItemDialogKt$4.INSTANCE);
    public static Function2<Composer, Integer, Unit> lambda_5 = (Function2) ComposableLambdaKt.composableLambdaInstance(-2044180482,
            false, ComposableSingletons$CreateItemDialogKt$5.INSTANCE);

    /**
     * Kotlin gives internal members the $app_release suffix, so Kotlin code in this module reads
     * it as lambda_1.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda_1$app_release() {
        return lambda_1;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda_2$app_release() {
        return lambda_2;
    }

    public final Function2<Composer, Integer, Unit> getLambda_3$app_release() {
        return lambda_3;
    }

    public final Function2<Composer, Integer, Unit> getLambda_4$app_release() {
        return lambda_4;
    }

    public final Function2<Composer, Integer, Unit> getLambda_5$app_release() {
        return lambda_5;
    }
}
