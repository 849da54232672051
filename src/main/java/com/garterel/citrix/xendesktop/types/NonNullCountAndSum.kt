/*
 * Accumulates a running Int sum and how many values were added.
 */
package com.garterel.citrix.xendesktop.types

class NonNullCountAndSum {
    var count = 0
        private set
    var sum = 0
        private set

    fun addToSum(value: Int) {
        sum += value
        count++
    }
}
