/*
 * Only wires the surface. A local field count of 0 means nothing is observed, and without an
 * invalidateAll call no binding pass is requested.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import android.view.SurfaceView

/**
 * Nothing is bound here: the camera view draws its preview on the surface.
 */
class FragmentCameraJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentCameraJaltezoSdkBinding(bindingComponent, root, 0, bindings[1] as SurfaceView) {

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, null))

    init {
        setRootTag(root)
    }
}
