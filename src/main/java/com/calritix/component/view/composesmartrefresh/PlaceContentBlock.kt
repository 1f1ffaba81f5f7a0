/*
 * Placement callback that puts the measured content at offset zero; placeRelative mirrors x in
 * right-to-left layouts.
 */
package com.calritix.component.view.composesmartrefresh

import androidx.compose.ui.layout.Placeable

internal class PlaceContentBlock(private val contentPlaceable: Placeable) :
    (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        scope.run { contentPlaceable.placeRelative(0, 0) }
    }

}
