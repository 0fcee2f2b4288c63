/*
 * Stand-in for Google's place lookup (play-services-places, served by no registry here), with the
 * members that the library calls. The lookup is Google's service, out of reach here: it fails, as
 * with no network.
 */
package com.google.android.gms.location.places

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Places {
    @JvmStatic
    fun getPlaceDetectionClient(context: Context, options: Any?) = PlaceDetectionClient()
}

class PlaceDetectionClient {
    fun getCurrentPlace(filter: Any?): Task<PlaceLikelihoodBufferResponse> =
        Tasks.forException(IllegalStateException("Google's place service is out of reach"))
}

class PlaceLikelihoodBufferResponse(places: List<PlaceLikelihood>) : Iterable<PlaceLikelihood> by places {
    fun release() {}
}

class PlaceLikelihood(val place: Place, val likelihood: Float)

class Place(val latLng: LatLng, val address: CharSequence?)
