/*
 * Exposes FlowCollector.emit as a plain suspend function value taking the collector and the item.
 */
package app.flow

import kotlinx.coroutines.flow.FlowCollector

object EmitHolder {
  val emitter: suspend (FlowCollector<Any?>, Any?) -> Unit = FlowCollector<Any?>::emit
}
