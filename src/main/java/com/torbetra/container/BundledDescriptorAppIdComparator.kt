/*
 * Orders bundled descriptors by appId alone using compareValues, so two descriptors with the same
 * appId compare as equal.
 */
package com.torbetra.container

internal class BundledDescriptorAppIdComparator :
    Comparator<MiniAppArtifactStore.BundledDescriptor> {
    override fun compare(
        first: MiniAppArtifactStore.BundledDescriptor,
        second: MiniAppArtifactStore.BundledDescriptor,
    ): Int = compareValues(first.appId, second.appId)
}
