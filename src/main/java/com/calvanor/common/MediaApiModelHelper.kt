/*
 * Wraps construction of Android media objects (an audio track builder, media metrics event
 * builders and a codec performance point) and one app bar keyboard navigation setter behind static
 * helpers. No state is kept, so calls need no order and each create call returns a newly
 * constructed object.
 */
package com.calvanor.common

import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent

import com.google.android.material.appbar.AppBarLayout

/**
 * Being an object with JvmStatic members, Java callers reach these as plain static calls without
 * going through INSTANCE.
 */
object MediaApiModelHelper {
    @JvmStatic
    fun createAudioTrackBuilder(): AudioTrack.Builder {
        return AudioTrack.Builder()
    }

    @JvmStatic
    fun createPerformancePoint(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
        // Arguments pass through in the same order, so createPerformancePoint(1920, 1080, 30)
        // describes 1920x1080 at 30 frames per second.
        return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    }

    @JvmStatic
    fun createNetworkEventBuilder(): NetworkEvent.Builder {
        return NetworkEvent.Builder()
    }

    @JvmStatic
    fun createPlaybackErrorEventBuilder(): PlaybackErrorEvent.Builder {
        return PlaybackErrorEvent.Builder()
    }

    @JvmStatic
    fun createPlaybackMetricsBuilder(): PlaybackMetrics.Builder {
        return PlaybackMetrics.Builder()
    }

    @JvmStatic
    fun createPlaybackStateEventBuilder(): PlaybackStateEvent.Builder {
        return PlaybackStateEvent.Builder()
    }

    @JvmStatic
    fun createTrackChangeEventBuilder(trackType: Int): TrackChangeEvent.Builder {
        // The track type is fixed in the builder's constructor here, so callers must choose it
        // before setting other fields.
        return TrackChangeEvent.Builder(trackType)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setKeyboardNavigationCluster(layout: AppBarLayout, keyboardNavigationCluster: Boolean) {
        // Forwards the flag unchanged to the layout's own setter.
        layout.setKeyboardNavigationCluster(keyboardNavigationCluster)
    }

    @JvmStatic
    fun doNothing() {
    }
}
