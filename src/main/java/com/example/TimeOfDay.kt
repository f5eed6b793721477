/*
 * Time-of-day values; DAY is the only one defined.
 */
package com.example

enum class TimeOfDay {
    DAY
}
