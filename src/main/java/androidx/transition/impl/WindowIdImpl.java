package androidx.transition.impl;

/**
 * Identifies a view's window; two proxies are equal when their views share a window.
 */
interface WindowIdImpl {
}
