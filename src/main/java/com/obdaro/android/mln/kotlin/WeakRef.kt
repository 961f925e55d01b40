/*
 * A read-only delegate fixed at construction to one value, which it holds only weakly, so the
 * owning object never keeps that value alive.
 */
package com.obdaro.android.mln.kotlin

import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Delegate that holds its value weakly: `val x: T? by WeakRef(value)` reads null once the value is collected. */
class WeakRef<T : Any>(value: T) : ReadOnlyProperty<Any?, T?> {
    /**
     * The reference is created once, and there is no setter to replace it.
     */
    private val reference = WeakReference(value)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()
}
