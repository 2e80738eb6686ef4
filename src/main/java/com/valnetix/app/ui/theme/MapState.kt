/*
 * Holds map state as one immutable value built on osmdroid's GeoPoint and Marker; the radius
 * starts at 1, zoom at false and the other fields at null.
 */
package com.valnetix.app.ui.theme

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

data class MapState(
    val lastKnownLocation: GeoPoint? = null,
    val userMarker: Marker? = null,
    val selectedRadius: Int = 1,
    val isZoomedIn: Boolean = false,
    val selectedWork: String? = null
)
