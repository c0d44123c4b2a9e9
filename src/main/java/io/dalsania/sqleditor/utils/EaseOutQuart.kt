package io.dalsania.sqleditor.utils

/*
Classic easing functions

 ** t: current time, b: beginning value, c: change in value, d: duration
 */

object EaseOutQuart{
    /**
     * Returns b at t=0 and b+c at t=d; d must be non-zero. E.g. t/d 0.5 gives b + 0.9375c.
     */
    fun ease(t: Float, b: Float, c: Float, d: Float): Float{
        return -c * (((t/d - 1)*(t/d - 1)*(t/d - 1)*(t/d - 1)) - 1) + b
    }
}
