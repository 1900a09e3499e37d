/*
 * Value-equal EventBus message pairing a type code with a nullable pay type.
 */
package app.common.event

data class FinishEvent(val type: Int, val payType: String?)
