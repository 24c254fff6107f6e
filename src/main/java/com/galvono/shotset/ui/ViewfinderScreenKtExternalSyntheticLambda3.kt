package com.galvono.shotset.ui

import androidx.compose.runtime.Composer
import com.galvono.shotset.ViewfinderViewModel

// Composable content lambda that forwards its captured values to the viewfinder screen body.
class ViewfinderScreenKtExternalSyntheticLambda3(
    @JvmField val model: ViewfinderViewModel,
    @JvmField val palette: ShotSetPalette,
    @JvmField val function: Function0<Unit>,
    @JvmField val function1: Function2<Composer, Int, Unit>,
    @JvmField val function2: Function0<Unit>,
    @JvmField val flags: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Passes the captured values, the composer and the change flags unchanged to the screen body,
     * and returns that call's result.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        ViewfinderScreenKt.`$r8$lambda$tbksO1dyLliSEhsOVXDYVV_zspg`(
            model,
            palette,
            function,
            function1,
            function2,
            flags,
            composer,
            changed,
        )
}
