/*
 * Remembers the last host lifecycle phase and maps phase changes to actions. synchronize emits an
 * action only on a change, so repeating a phase yields NONE. replayAction re-derives the action
 * for the stored phase without changing it.
 */
package com.torbetra.container

internal class HostLifecycleStateMachine {
    /**
     * Starting at BEFORE_CREATE means a first synchronize(BEFORE_CREATE) yields NONE, not DESTROY.
     */
    private var synchronizedValue = HostLifecyclePhase.BEFORE_CREATE

    fun synchronize(phase: HostLifecyclePhase): HostLifecycleAction {
        if (synchronizedValue == phase) return HostLifecycleAction.NONE
        synchronizedValue = phase
        return lifecycleActionFor(phase)
    }

    fun replayAction(): HostLifecycleAction = when (synchronizedValue) {
        // Replay gives NONE here, whereas a transition into BEFORE_CREATE gives DESTROY.
        HostLifecyclePhase.BEFORE_CREATE -> HostLifecycleAction.NONE
        HostLifecyclePhase.BEFORE_RESUME -> HostLifecycleAction.PAUSE
        HostLifecyclePhase.RESUMED -> HostLifecycleAction.RESUME
    }

    private fun lifecycleActionFor(phase: HostLifecyclePhase): HostLifecycleAction = when (phase) {
        HostLifecyclePhase.BEFORE_CREATE -> HostLifecycleAction.DESTROY
        HostLifecyclePhase.BEFORE_RESUME -> HostLifecycleAction.PAUSE
        HostLifecyclePhase.RESUMED -> HostLifecycleAction.RESUME
    }
}
