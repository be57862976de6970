package app.camera.view.engine.condition

/**
 * Conditions of the camera engine; the engine that checks them is not part of this app.
 */
interface Condition

data class AllCondition(val conditions: List<Condition>) : Condition

data class AnyCondition(val conditions: List<Condition>) : Condition

data class DelayedCondition(val delayMs: Long, val condition: Condition) : Condition
