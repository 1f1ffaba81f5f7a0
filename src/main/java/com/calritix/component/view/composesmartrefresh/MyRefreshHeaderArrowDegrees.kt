/*
 * Supplies the animation spec for a Float value in a transition between Int states: a 500 ms
 * tween, whatever segment, composer or change flags it receives.
 */
package com.calritix.component.view.composesmartrefresh

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composer

internal object MyRefreshHeaderArrowDegrees : Function3<Transition.Segment<Int>, Composer, Int, FiniteAnimationSpec<Float>> {

    override fun invoke(segment: Transition.Segment<Int>, composer: Composer, changed: Int): FiniteAnimationSpec<Float> {
        // Every segment gets the same spec, so a change between any two states takes 500 ms.
        return tween(durationMillis = 500)
    }
}
