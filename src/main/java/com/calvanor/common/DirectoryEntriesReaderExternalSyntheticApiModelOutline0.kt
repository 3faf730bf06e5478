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
 * Each member only forwards to one platform constructor or setter and adds no checks, so the
 * platform class does any argument validation.
 */
object `DirectoryEntriesReader$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(): AudioTrack.Builder {
        return AudioTrack.Builder()
    }

    @JvmStatic
    fun m(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
        // Arguments are passed in the order width, height, frame rate.
        return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    }

    @JvmStatic
    fun m_2(): NetworkEvent.Builder {
        return NetworkEvent.Builder()
    }

    @JvmStatic
    fun m_3(): PlaybackErrorEvent.Builder {
        return PlaybackErrorEvent.Builder()
    }

    @JvmStatic
    fun m_4(): PlaybackMetrics.Builder {
        return PlaybackMetrics.Builder()
    }

    @JvmStatic
    fun m_5(): PlaybackStateEvent.Builder {
        return PlaybackStateEvent.Builder()
    }

    @JvmStatic
    fun m(trackType: Int): TrackChangeEvent.Builder {
        return TrackChangeEvent.Builder(trackType)
    }

    @JvmStatic
    fun m_6() {
    }

    @JvmStatic
    fun m(layout: AppBarLayout, keyboardNavigationCluster: Boolean) {
        // The layout parameter is non-null, so a null layout never reaches this call.
        layout.setKeyboardNavigationCluster(keyboardNavigationCluster)
    }

    @JvmStatic
    fun `m$1`() {
    }
}
