/*
 * Saves a fragment's flow tag as its ordinal in the arguments bundle, creating the bundle if
 * absent, and maps it back through FlowTag.values().
 */
package mob.exchange.tech.conn.navigation.flow

import android.os.Bundle

import mob.exchange.tech.conn.navigation.NavigationFragment

private const val FLOW_TAG_EXTRA = "flowTagExtra"

fun NavigationFragment.setFlowTag(flowTag: FlowTag) {
    if (arguments == null) {
        arguments = Bundle()
    }
    arguments?.let {
        it.putInt(FLOW_TAG_EXTRA, flowTag.ordinal)
    }
}

fun NavigationFragment.getFlowTag(): FlowTag? {
    var flowTag: FlowTag? = null
    arguments?.let {
        // A missing key reads as 0, which maps to HOME.
        val tagKey = it.getInt(FLOW_TAG_EXTRA)
        flowTag = FlowTag.values()[tagKey]
    }

    return flowTag
}
