/*
 * Applies shared skeleton-loading styling: fixed mask and shimmer colours, a 2000 ms shimmer cycle
 * and a corner radius read in pixels from a dimension resource.
 */
package br.com.selrotra.abmcontrol.extension

import android.content.Context
import android.graphics.Color

import br.com.selrotra.abmcontrol.R

import com.faltenreich.skeletonlayout.Skeleton

fun Skeleton.setup(context: Context) {
    this.maskColor = Color.parseColor("#e9e9e9")
    this.shimmerColor = Color.parseColor("#cccccc")
    this.shimmerDurationInMillis = 2000
    this.maskCornerRadius = context.resources.getDimension(R.dimen.radiusSkeleton)
}
