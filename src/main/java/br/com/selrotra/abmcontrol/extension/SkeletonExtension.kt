package br.com.selrotra.abmcontrol.extension

import android.content.Context
import android.graphics.Color

import br.com.selrotra.abmcontrol.R

import com.faltenreich.skeletonlayout.Skeleton

fun Skeleton.setup(context: Context) {
    this.setMaskColor(Color.parseColor("#e9e9e9"))
    this.setShimmerColor(Color.parseColor("#cccccc"))
    // One shimmer sweep every two seconds. The corner radius is read in pixels.
    this.setShimmerDurationInMillis(2000)
    this.setMaskCornerRadius(context.resources.getDimension(R.dimen.radiusSkeleton))
}
