/*
 * Receives position changes from a SegmentedButtonGroup and passes them to
 * WebViewFragment.positionChanged together with the six references it was built with.
 */
package com.talvirel.installer.ui.web

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import kotlin.jvm.internal.Ref

class PositionChangedListener(
     val fragment:WebViewFragment,
     val count: Ref.ObjectRef<*>,
     val stringBuilder: Ref.ObjectRef<*>,
     val okCount: Ref.ObjectRef<*>,
     val error410Count: Ref.ObjectRef<*>,
     val error901Count: Ref.ObjectRef<*>
):SegmentedButtonGroup.OnPositionChangedListener{
    override fun onPositionChanged(position: Int) {
     fragment.positionChanged(count,stringBuilder,okCount,error410Count,error901Count,position)
    }
}
