/*
 * EventBus message made of a type number and optional data.
 */
package com.app.exchangestation.eventbus

class MessageEvent(val eventType: Int, val data: Any?)
